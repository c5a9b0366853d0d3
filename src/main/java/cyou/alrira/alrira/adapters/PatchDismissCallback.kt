/*
 * Dialog callback that ignores the dialog it receives and dismisses the one captured at
 * construction.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal class PatchDismissCallback(
  private val thisShow: MaterialDialog
) : Function1<MaterialDialog, Unit> {
  override fun invoke(it: MaterialDialog) {
    thisShow.dismiss()
  }
}
