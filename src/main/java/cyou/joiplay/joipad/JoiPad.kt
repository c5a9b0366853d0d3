package cyou.joiplay.joipad

import android.app.Activity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import cyou.alrira.commons.joipad.KeyDownListener
import cyou.alrira.commons.joipad.KeyUpListener
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.alrira.commons.models.Game
import cyou.joiplay.commons.joipad.KeyEventTarget
import cyou.joiplay.commons.joipad.reloadGamepadConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A player's gamepad: attach lays a VirtualGamepadView over the player's layout and loads the
 * game's gamepad.json and keymap.json. The keys the pad sends, and those a controller sends through
 * keymap.json, go to keyDownListener and keyUpListener.
 */
class JoiPad(val game: Game) : KeyEventTarget {
    var view: VirtualGamepadView? = null
    var keyDownListener: KeyDownListener? = null
    var keyUpListener: KeyUpListener? = null

    fun attach(activity: Activity, layout: ViewGroup) {
        val pad = VirtualGamepadView(activity, game)
        pad.onGamepadKeyListener = this
        layout.addView(pad, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view = pad
        CoroutineScope(Dispatchers.IO).launch { pad.reloadGamepadConfig(pad) }
    }

    override fun onGamepadKeyDown(keyCode: Int, event: KeyEvent) {
        keyDownListener?.onKeyDown(keyCode)
    }

    override fun onGamepadKeyUp(keyCode: Int, event: KeyEvent) {
        keyUpListener?.onKeyUp(keyCode)
    }

    /** A controller button that keymap.json maps for its device sends the mapped key instead; true when it did. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val keyCode = view?.keyboardLayout?.get(event.device?.name)?.get(event.keyCode) ?: return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) onGamepadKeyDown(keyCode, event)
            KeyEvent.ACTION_UP -> onGamepadKeyUp(keyCode, event)
        }
        return true
    }

    /** A controller's stick or hat moves the pad's joystick, which sends the DPAD keys; true when it did. */
    fun handleGenericMotion(event: MotionEvent): Boolean {
        val pad = view ?: return false
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.action != MotionEvent.ACTION_MOVE) return false
        val x = (event.getAxisValue(MotionEvent.AXIS_HAT_X) + event.getAxisValue(MotionEvent.AXIS_X)).coerceIn(-1f, 1f)
        val y = (event.getAxisValue(MotionEvent.AXIS_HAT_Y) + event.getAxisValue(MotionEvent.AXIS_Y)).coerceIn(-1f, 1f)
        pad.joystick.currentKnobOffsetX = x * pad.joystick.outerCircleRadius
        pad.joystick.currentKnobOffsetY = y * pad.joystick.outerCircleRadius
        pad.joystick.sendDirectionKeys(pad.context, this, 0)
        pad.invalidate()
        return true
    }
}
