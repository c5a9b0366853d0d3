/*
 * Handles a pick in a list dialog: it maps the chosen text back to a runtime key, then either
 * reports that the runtime is already installed or opens RuntimeInstaller's file chooser.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R

internal class RuntimeSelectionListener(
    private val context: Context,
    private val displayToKey: Map<CharSequence, String>,
) : (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        // The !! throws NullPointerException when the chosen text is not a key of displayToKey.
        val type = displayToKey[text]!!
        val installer = RuntimeInstaller(context, type)

        if (installer.isInstalled()) {
            val dialog = MaterialDialog(context)
                .message(R.string.message_installed)
                .positiveButton(R.string.ok, click = null)

            dialog.show()
        } else {
            installer.showFileChooser()
        }
    }
}
