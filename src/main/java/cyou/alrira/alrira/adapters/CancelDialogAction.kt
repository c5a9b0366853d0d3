/*
 * Dialog callback that cancels whichever dialog it is invoked with.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

object CancelDialogAction : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        dialog.cancel()
    }
}
