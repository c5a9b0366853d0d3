package cyou.alrira.alrira.activities

import android.app.Service
import android.os.Handler
import android.os.Looper
import android.view.View
import cyou.alrira.alrira.R
import cyou.alrira.alrira.installer.InstallerActivity
import cyou.alrira.alrira.installer.JGP
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A failed background job of its host, on the main thread: UpdateService or ClearCacheService leave
 * the foreground (UiTask kinds 7 and 8); InstallerActivity shows why the game pack failed and lets
 * the user close (MultiTaskRunnable kind 4).
 */
class UiErrorHandler(private val host: Any) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (host) {
            is Service -> Handler(Looper.getMainLooper()).post { host.stopForeground(true) }
            is InstallerActivity -> host.runOnUiThread {
                host.messageTextView.text = when (exception) {
                    is JGP.ManifestException -> host.resources.getString(R.string.gamepack_invalid_manifest)
                    is JGP.InvalidJGPException -> host.resources.getString(R.string.gamepack_invalid_jgp)
                    else -> host.resources.getString(R.string.gamepack_generic_error)
                }
                host.cancelButton.visibility = View.VISIBLE
            }
        }
    }
}
