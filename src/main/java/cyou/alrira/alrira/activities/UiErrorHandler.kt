package cyou.alrira.alrira.activities

import android.app.Service
import android.os.Handler
import android.os.Looper
import app.tasks.MultiTaskRunnable
import cyou.alrira.alrira.installer.InstallerActivity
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
            is InstallerActivity -> host.runOnUiThread(MultiTaskRunnable(host, 4, exception))
        }
    }
}
