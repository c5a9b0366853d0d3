/*
 * Click callback that dismisses the dialog given at construction and ignores its argument.
 */
package cyou.alrira.alrira.utilities

import com.afollestad.materialdialogs.MaterialDialog

internal class RgssaCancelListener(private val dialog: MaterialDialog
) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        dialog.dismiss()
    }
}
