/*
 * Shows one dialog from the view's context, chosen by kind. Kind 0 defers to showStartError, kind
 * 1 shows an audio title with paid download instructions, and other kinds show an audio-required
 * message, each with an okay button.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import cyou.alrira.alrira.R
import dialogs.SafeDialog

class ShowDialogRunnable(val view: View, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> `GameListAdapter$startGame$1`.showStartError(view)
            1 -> {
                val context = view.context
                with(SafeDialog(context)) {
                    title(R.string.audio_required_title)
                    message(R.string.rtp_paid_download_instructions_audio)
                    positiveButton(R.string.okay)
                    show()
                }
            }
            else -> {
                // Any kind other than 0 and 1 ends up here.
                val context = view.context
                with(SafeDialog(context)) {
                    title(R.string.audio_required_title)
                    message(R.string.audio_required_message)
                    positiveButton(R.string.okay)
                    show()
                }
            }
        }
    }

}
