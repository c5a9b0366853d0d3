/*
 * Runs one of two UI actions chosen by taskId; any other id does nothing. Task 1 is what
 * DeferredActionRunnable's task 0 posts to its Handler, so the consumer receives the call's
 * result, or null after a failure, on that Handler's thread. Task 4 shows an installer failure.
 */
package app.tasks

import android.view.View
import androidx.core.util.Consumer
import cyou.alrira.alrira.R
import cyou.alrira.alrira.installer.InstallerActivity
import cyou.alrira.alrira.installer.JGP.InvalidJGPException
import cyou.alrira.alrira.installer.JGP.ManifestException

class MultiTaskRunnable : Runnable {

    val taskId: Int
    var payload: Any?
    val target: Any?

    constructor(payload: Any?, taskId: Int, target: Any?) {
        // The constructor takes payload before taskId, so DeferredActionRunnable passes the
        // consumer first and then 1.
        this.taskId = taskId
        this.payload = payload
        this.target = target
    }

    override fun run() {
        when (taskId) {
            1 -> {
                @Suppress("UNCHECKED_CAST")
                (payload as Consumer<Any?>).accept(target)
            }
            4 -> {
                val installerActivity = payload as InstallerActivity
                val exception = target as Throwable
                // A manifest error and an invalid JGP each get their own message. Any other
                // throwable gets the generic message.
                installerActivity.messageTextView.text = when (exception) {
                    is ManifestException -> installerActivity.resources.getString(
                        R.string.gamepack_invalid_manifest
                    )
                    is InvalidJGPException -> installerActivity.resources.getString(
                        R.string.gamepack_invalid_jgp
                    )
                    else -> installerActivity.resources.getString(R.string.gamepack_generic_error)
                }
                installerActivity.cancelButton.visibility = View.VISIBLE
            }
        }
    }
}
