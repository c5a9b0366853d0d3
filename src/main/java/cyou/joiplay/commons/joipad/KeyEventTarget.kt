package cyou.joiplay.commons.joipad

import android.view.KeyEvent

/** Receives the key presses and releases of the on-screen gamepad: its buttons, joystick and actions. */
interface KeyEventTarget {
    fun onGamepadKeyDown(keyCode: Int, event: KeyEvent)

    fun onGamepadKeyUp(keyCode: Int, event: KeyEvent)
}
