package cyou.alrira.alrira.utilities

import androidx.core.text.HtmlCompat

/**
 * The runtime info dialog's text maker (ItemClickListener kind 2 builds it with kind 6, the one
 * kind in the code): RuntimeInfoLoader hands it the plug-in's info.html and license.html, and it
 * gives their text with its links and formatting.
 */
class RuntimeInfoCallback(private val kind: Int) : (String) -> CharSequence {
    override fun invoke(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
