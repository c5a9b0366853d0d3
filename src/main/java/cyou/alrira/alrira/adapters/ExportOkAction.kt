/*
 * Callback that closes the dialog captured at construction; the invoking dialog is ignored.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

class ExportOkAction(val showDialog: MaterialDialog) : Function1<MaterialDialog, Unit> {
    override fun invoke(p1: MaterialDialog) {
        showDialog.dismiss()
    }
}
