package cyou.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog

/**
 * The button of the "restore done" dialog (action 0): closes it and starts the screen again, so it
 * shows the restored library and settings.
 */
class DialogButtonCallback(private val dialog: MaterialDialog, private val activity: MainActivity, private val action: Int) :
    (MaterialDialog) -> Unit {
    override fun invoke(button: MaterialDialog) {
        dialog.dismiss()
        activity.recreate()
    }
}
