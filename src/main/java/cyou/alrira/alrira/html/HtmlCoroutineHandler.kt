/*
 * Acts as a CoroutineExceptionHandler whose reaction depends on which constructor built it. The
 * secondary constructors set kind to 0 or 1 so the casts in handleException match the stored
 * activity and extra value. For an HTMLActivity it writes a message and the stack trace to the
 * activity's log file, then runs the given callback on the UI thread through UiThreadRunner. For
 * an InstallerActivity it posts one UI update, deletes the directory recursively, then posts a
 * second update.
 */
package cyou.alrira.alrira.html

import android.app.Activity
import android.util.Log
import cyou.alrira.alrira.installer.InstallerActivity
import cyou.alrira.alrira.installer.UiUpdateRunnable
import cyou.alrira.alrira.utilities.LogUtils
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A coroutine exception handler: for an [HTMLActivity] it logs the failure and
 * posts a UI task; for an [InstallerActivity] it updates the UI around removing
 * the given file.
 */
class HtmlCoroutineHandler private constructor(
    @JvmField val kind: Int,
    @JvmField val activity: Activity,
    @JvmField val extra: Any,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    constructor(activity: HTMLActivity, state: () -> Unit) : this(0, activity, state)
    constructor(activity: InstallerActivity, dir: File) : this(1, activity, dir)

    override fun handleException(context: CoroutineContext, e: Throwable) {

        when (kind) {
            0 -> {
                val target = activity as HTMLActivity
                val state = extra as () -> Unit
                LogUtils.logToFile(target.logfile, "Could not create path cache")
                LogUtils.logToFile(target.logfile, Log.getStackTraceString(e))
                target.runOnUiThread(UiThreadRunner(state, 1))
            }

            else -> {
                val target = activity as InstallerActivity
                val dir = extra as File
                target.runOnUiThread(UiUpdateRunnable(target, 0))


                // A failed deletion is only logged, so the second UI update still runs.
                try {
                    dir.deleteRecursively()
                } catch (e: Exception) {
                    Log.d(target.tag, Log.getStackTraceString(e))
                }

                target.runOnUiThread(UiUpdateRunnable(target, 1))
            }
        }
    }
}
