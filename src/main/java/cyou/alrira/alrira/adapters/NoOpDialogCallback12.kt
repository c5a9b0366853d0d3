/*
 * Callback for a dialog event that leaves the dialog untouched.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

object NoOpDialogCallback12: Function1<MaterialDialog, Unit> {
  override fun invoke(dialog: MaterialDialog) {
    // Do nothing.
  }

}
