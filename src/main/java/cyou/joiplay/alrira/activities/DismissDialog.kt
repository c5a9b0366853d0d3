/*
 * Closes whichever MaterialDialog it is passed, for use as a dialog callback.
 */
package cyou.joiplay.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissDialog : Function1<MaterialDialog, Unit> {
	override fun invoke(it: MaterialDialog) {
		it.dismiss()
	}
}
