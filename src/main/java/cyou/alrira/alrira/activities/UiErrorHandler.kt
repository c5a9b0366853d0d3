package cyou.alrira.alrira.activities

import android.app.Service
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A failed background job of UpdateService or ClearCacheService takes the service out of the
 * foreground on the main thread (UiTask kinds 7 and 8). The installer's and the plug-in editor's
 * bodies (MultiTaskRunnable kind 4, UiTask kind 5) join with those screens.
 */
class UiErrorHandler(private val service: Service) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Handler(Looper.getMainLooper()).post { service.stopForeground(true) }
    }
}
