/*
 * Click callback that dismisses the dialog passed to its constructor and ignores the dialog it is
 * invoked with.
 */
package cyou.alrira.alrira.utilities

import com.afollestad.materialdialogs.MaterialDialog

internal class MoveToExternalStorageDismissListener(
    private val dialog: com.afollestad.materialdialogs.MaterialDialog
) : (com.afollestad.materialdialogs.MaterialDialog) -> Unit {
    override fun invoke(it: com.afollestad.materialdialogs.MaterialDialog) {
        dialog.dismiss()
    }
}
