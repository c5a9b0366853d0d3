/*
 * Closes the MaterialDialog held in gameReference, then opens a SafeDialog showing the launch
 * error message with an OK button. The cast throws unless the Ref holds a MaterialDialog.
 */
package cyou.alrira.alrira.fragments

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref

class ShowMessageRunnable(val gameReference: Ref.ObjectRef<out Any>, val context: Context) :
    Runnable {
    override fun run() {
        (`gameReference`.element as MaterialDialog).`dismiss`()
        val dialog = SafeDialog(`context`).apply {
            message(R.string.game_launch_error_message)
            positiveButton(R.string.ok)
        }
        dialog.show()
    }
}
