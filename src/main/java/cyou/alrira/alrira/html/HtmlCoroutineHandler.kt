package cyou.alrira.alrira.html

import android.app.Activity
import android.util.Log
import cyou.alrira.alrira.installer.InstallerActivity
import cyou.alrira.alrira.installer.UiUpdateRunnable
import cyou.alrira.alrira.utilities.GameUtils
import app.dispatch.UiTask
import java.io.File
import kotlin.coroutines.a_2
import kotlin.io.j_2
import kotlinx.coroutines.t_2
import kotlinx.coroutines.u_2

/**
 * A coroutine exception handler: for an [HTMLActivity] it logs the failure and
 * posts a UI task; for an [InstallerActivity] it updates the UI around removing
 * the given file.
 */
class HtmlCoroutineHandler private constructor(
    @JvmField val kind: Int,
    @JvmField val activity: Activity,
    @JvmField val extra: Any,
) : a_2(t_2.c), u_2 {

    constructor(activity: HTMLActivity, state: GameUrlTask) : this(0, activity, state)
    constructor(activity: InstallerActivity, dir: File) : this(1, activity, dir)

    override fun m0(e: Throwable) {

        when (kind) {
            0 -> {
                val target = activity as HTMLActivity
                val state = extra as GameUrlTask
                GameUtils.logToFile(target.logfile, "Could not create path cache")
                GameUtils.logToFile(target.logfile, Log.getStackTraceString(e))
                target.runOnUiThread(UiTask(state, 6))
            }

            else -> {
                val target = activity as InstallerActivity
                val dir = extra as File
                target.runOnUiThread(UiUpdateRunnable(target, 0))


                try {
                    j_2.G(dir)
                } catch (e: Exception) {
                    Log.d(target.tag, Log.getStackTraceString(e))
                }

                target.runOnUiThread(UiUpdateRunnable(target, 1))
            }
        }
    }
}
