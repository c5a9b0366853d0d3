/*
 * Does nothing with the dialog; a placeholder where a callback is required.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissNothingCallback6 : (MaterialDialog) -> Unit {
  override fun invoke(it: MaterialDialog) {
  }
}
