package screen

import android.app.Activity
import android.view.WindowManager
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * The settings' screen timeout for a player: the screen stays on while the game runs, and after
 * [minutes] the system's own timeout applies again.
 */
class ScreenTimer(activity: Activity, minutes: Int) {
    val timer = Timer()

    init {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        timer.schedule(minutes * 60_000L) {
            activity.runOnUiThread { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
    }
}
