package dialogs

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.alrira.AlriRa

class SafeDialog(windowContext: Context) : MaterialDialog(windowContext, MaterialDialog.DEFAULT_BEHAVIOR) {

    /**
     * Runs only when AlriRa.debugMode is set, and any exception from the dialog is printed and
     * never rethrown.
     */
    override fun dismiss() {
        if (AlriRa.debugMode) {
            try {
                super.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the same debug-mode gate and exception handling as dismiss.
     */
    override fun show() {
        if (AlriRa.debugMode) {
            try {
                super.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
