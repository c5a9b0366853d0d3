/*
 * Dismisses the held SafeDialog wrapper when a button fires, and ignores the MaterialDialog it is
 * given.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog
import dialogs.SafeDialog

// Every kind dismisses the dialog.
class DismissDialogAction(val safeDialog: SafeDialog, val kind: Int) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) = safeDialog.dismiss()
}
