/*
 * Runnable that runs one gamepad command chosen by its action code: 0 taps Page Up, 1 toggles
 * sound, 2 flips screen orientation, and every other code, negative ones included, calls the
 * view's close listener.
 */
package cyou.joiplay.commons.joipad

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import cyou.alrira.commons.joipad.VirtualGamepadView

class GamepadAction(
    val view: VirtualGamepadView,
    val action: Int
) : Runnable {

    override fun run() {
        when (action) {
            // Sends a Page Up key press and release
            0 -> {
                // Down and up are sent back to back, so the listener sees one complete tap; with
                // no listener set, nothing is sent.
                view.onGamepadKeyListener?.onGamepadKeyDown(KeyEvent.KEYCODE_PAGE_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP))
                view.onGamepadKeyListener?.onGamepadKeyUp(KeyEvent.KEYCODE_PAGE_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_UP))
            }
            1 -> {
                // The callback receives soundEnabled after the flip: false mutes the game.
                view.soundEnabled = !view.soundEnabled
                view.onVolumeToggle.onVolumeToggle(view.soundEnabled)
            }
            // Switches between landscape and portrait
            2 -> {
                view.layoutPending = true
                // The cast throws ClassCastException if the view's context is not an Activity.
                val activity = view.context as Activity
                // Only the four landscape constants count as landscape; anything else, such as
                // unspecified or a portrait value, switches to sensor landscape.
                when (activity.getRequestedOrientation()) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        // view.orientation is kept equal to the value just requested from the
                        // activity.
                        view.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                    else -> {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        view.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                }
            }
            else -> view.onCloseListener.onClose()
        }
    }
}
