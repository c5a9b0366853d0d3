/*
 * Click callback that opens the stored URL through an ACTION_VIEW intent from the stored context.
 * If starting the activity throws, the stack trace is logged through LogUtils.logMessage.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog

internal class UnsupportedDialogOpenListener(private val url: String,
                                    private val context: Context
) : (MaterialDialog) -> Unit {
    override fun invoke(p1: MaterialDialog) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }
            // This throws if no installed app handles the intent, and that case is caught below.
            context.startActivity(intent)
        } catch (exception: Exception) {
            val errorMessage = "Launcher : " + Log.getStackTraceString(exception)
            LogUtils.logMessage(errorMessage)
        }
    }
}
