/*
 * Shows a runtime package's bundled info and license HTML in a text view. Both assets are read on
 * the calling thread through a restricted context of that package. The converted text is then
 * posted to the main looper, with info set first and license appended. Any failure, such as a
 * missing package or asset, is printed and leaves the view unchanged.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.material.textview.MaterialTextView

internal fun loadRuntimeInfo(context: Context, info: RuntimeInfo, view: MaterialTextView, htmlToString: (String) -> CharSequence) {
    try {
        val packageContext = context.createPackageContext(
            info.packageName,
            Context.CONTEXT_RESTRICTED
        )
        packageContext.assets.run {
            val data = open("html/info.html").readBytes()
            val info_text = String(data, Charsets.UTF_8)
            val license_data = open("html/license.html").readBytes()
            val license_text = String(license_data, Charsets.UTF_8)
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                view.text = htmlToString(info_text)
                view.append(htmlToString(license_text))
            }
        }
    }
    catch (e: Exception) {
        e.printStackTrace()
    }
}
