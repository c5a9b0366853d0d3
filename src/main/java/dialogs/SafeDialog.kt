package dialogs

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.ModalDialog
import cyou.alrira.alrira.AlriRa

/**
 * MaterialDialog is final, so a SafeDialog is a MaterialDialog built with SafeDialogBehavior, which
 * keeps the gate: the dialog shows and dismisses only while the app is in the foreground
 * (AlriRa.debugMode, set by AppLifecycleObserver).
 */
typealias SafeDialog = MaterialDialog

fun SafeDialog(windowContext: Context): SafeDialog = MaterialDialog(windowContext, SafeDialogBehavior)

object SafeDialogBehavior : DialogBehavior by ModalDialog {

    /**
     * Outside the foreground the dialog's window stays hidden, so nothing is shown.
     */
    override fun onPreShow(dialog: MaterialDialog) {
        ModalDialog.onPreShow(dialog)
        if (!AlriRa.debugMode) {
            dialog.window?.decorView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Returning true tells MaterialDialog that the dismissal was handled, so it stays open while the
     * app is in the background.
     */
    override fun onDismiss(): Boolean {
        return !AlriRa.debugMode || ModalDialog.onDismiss()
    }
}
