/*
 * Stateless click callback that dismisses whichever dialog it is invoked with.
 */
package cyou.alrira.alrira.utilities

import com.afollestad.materialdialogs.MaterialDialog

internal object UnsupportedDialogDismissListener : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        it.dismiss()
    }
}
