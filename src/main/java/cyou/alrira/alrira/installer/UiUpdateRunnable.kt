/*
 * Sets the installer screen's message for whichever thread runs it. Mode 0 shows the installing
 * label. Any other mode shows the no-space message and turns the cancel button into a visible OK
 * button.
 */
package cyou.alrira.alrira.installer

import android.annotation.SuppressLint
import android.view.View
import cyou.alrira.alrira.R

class UiUpdateRunnable(
        private val activity: InstallerActivity,
        private val mode: Int
) : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
                when (mode) {
                        0 -> {
                                activity.messageTextView.text = activity.resources.getString(R.string.installer_modal_label)
                        }
                        else -> {
                                activity.messageTextView.text = activity.resources.getString(R.string.no_space_installing_game)
                                activity.cancelButton.text = activity.resources.getString(R.string.ok_button_label)
                                // The button has to be shown again here because
                                // InstallerClickListener hides it when installation starts.
                                activity.cancelButton.visibility = View.VISIBLE
                        }
                }
        }
}
