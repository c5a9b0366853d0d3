/*
 * Button callback that dismisses the dialog given at construction, ignoring the dialog passed in.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

class ExportCancelAction(val showDialog: MaterialDialog) : Function1<MaterialDialog, Unit> {
    override fun invoke(p1: MaterialDialog) {
        showDialog.dismiss()
    }
}
