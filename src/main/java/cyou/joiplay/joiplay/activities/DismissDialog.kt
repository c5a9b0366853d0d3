/*
 * Reusable callback that dismisses whichever MaterialDialog it receives.
 */
package cyou.joiplay.joiplay.activities

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissDialog : Function1<MaterialDialog, Unit> {
  override fun invoke(it: MaterialDialog) {
    it.dismiss()
  }
}
