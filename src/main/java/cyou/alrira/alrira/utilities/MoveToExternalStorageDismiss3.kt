/*
 * Callback that closes a captured MaterialDialog when it is invoked.
 */
package cyou.alrira.alrira.utilities

import com.afollestad.materialdialogs.MaterialDialog

internal class MoveToExternalStorageDismiss3(private val thisShow: MaterialDialog) : Function1<MaterialDialog, Unit> {
    override fun invoke(it: MaterialDialog) {
        // Dismisses the stored dialog and ignores the argument.
        thisShow.dismiss()
    }
}
