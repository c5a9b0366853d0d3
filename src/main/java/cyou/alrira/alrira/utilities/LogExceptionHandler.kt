package cyou.alrira.alrira.utilities

import android.util.Log
import cyou.alrira.alrira.AlriRa
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine exception handler that logs uncaught exceptions.
 *
 * Mode-to-behaviour mapping:
 * - Mode 0: logs with a "Launcher : " prefix and writes the log entry in the background
 * - Modes 1 and 2: exceptions are discarded
 * - Other modes: logs the stack trace under the "LogUtils" tag
 */
class LogExceptionHandler(key: CoroutineContext.Key<*>, private val mode: Int) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * This is registered under the key passed in; callers pass the CoroutineExceptionHandler key
     * so coroutines look it up as their exception handler.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (mode) {
            0 -> {
                val message = "Launcher : " + Log.getStackTraceString(exception)
                val appContext = AlriRa.applicationContext!!
                Log.d("AlriRa", message)
                // The nested write uses mode 3, so a failure while writing the log only goes to
                // logcat and never comes back through mode 0.
                CoroutineScope(Dispatchers.IO).launch(LogExceptionHandler(CoroutineExceptionHandler, 3)) {
                    LogUtils.logMessage(message)
                }
            }
            // Modes 1 and 2 drop the exception without any logging.
            1, 2 -> Unit
            else -> Log.d("LogUtils", Log.getStackTraceString(exception))
        }
    }
}
