/*
 * Lays touch controls over a game and turns touches into key presses for onGamepadKeyListener.
 * Each finger is tracked by pointer id: one per held button, and at most one driving the joystick.
 * A lift or cancel therefore releases exactly the keys that finger pressed. Layout state lives in
 * buttons and joystick in pixels. predefinedButtons is rebuilt from the current width.
 * keyboardLayout must be rebuilt with buildKeyboardLayout after controllerKeymaps changes. A
 * flagged size change rescales the layout by the ratio of new to old size and rewrites
 * gamepad.json.
 */
package cyou.alrira.commons.joipad

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import cyou.alrira.alrira.R
import cyou.alrira.commons.models.Game
import cyou.joiplay.commons.joipad.GamepadAction
import cyou.joiplay.commons.joipad.GamepadButton
import cyou.joiplay.commons.joipad.JoystickConfig
import cyou.joiplay.commons.joipad.KeyEventTarget
import cyou.joiplay.commons.joipad.Shape
import cyou.joiplay.joipad.util.ViewUtils
import java.io.File
import keybindings.KeyBinding
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot

/**
 * The on-screen gamepad a player lays over its game. Buttons and joystick hold pixels; the game's
 * gamepad.json holds them as fractions of the view's width (x, width) and height (y, height, radii),
 * read back by reloadGamepadConfig. A touched button sends its key code down, then up when the
 * finger lifts; the joystick sends DPAD keys; the action strip at the top runs GamepadAction.
 */
class VirtualGamepadView(context: Context, val game: Game) : View(context) {
    /**
     * Drawn in list order, and a touch picks the last match, so the topmost button wins where
     * buttons overlap.
     */
    val buttons = ArrayList<GamepadButton>()
    /**
     * With a zero outer radius the joystick is neither drawn nor hit until initDefaultLayout or a
     * loaded layout replaces it.
     */
    var joystick = JoystickConfig(0f, 0f, 0f, 0f, 180, Color.DKGRAY, dPadMode = false)
    var selectedButton: GamepadButton? = null
    /**
     * Saved into gamepad.json. It is unspecified when the context is not an Activity.
     */
    var orientation = (context as? Activity)?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    val density = resources.displayMetrics.density
    /**
     * Kept here as well, so the JoystickConfig that initDefaultLayout creates keeps the setting.
     */
    var diagonalMovement = false
    var soundEnabled = true
    /** Set before an orientation flip: the next size change rescales the layout and saves it. */
    var layoutPending = false
    /** The player's "hide the on-screen gamepad" setting: nothing is drawn or touched. */
    var disabled = false
    val controllerKeymaps = ArrayList<KeyBinding>()
    /** Per controller name, its button to key code, from controllerKeymaps. */
    val keyboardLayout = HashMap<String, HashMap<Int, Int>>()
    val predefinedButtons = ArrayList<Pair<GamepadButton, GamepadAction>>()
    /**
     * Null drops every key the pad sends.
     */
    var onGamepadKeyListener: KeyEventTarget? = null
    @JvmField var onVolumeToggle = OnVolumeToggleListener {}
    @JvmField var onCloseListener = OnCloseListener {}
    private var hapticFeedback = false
    private var cheats = false
    /**
     * Finger pointer id to the button it holds.
     */
    private val heldButtons = HashMap<Int, GamepadButton>()
    /**
     * -1 while no finger drives the joystick.
     */
    private var joystickPointer = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setDiagonalMovementEnabled(enabled: Boolean) {
        diagonalMovement = enabled
        joystick.diagonalMovementEnabled = enabled
    }

    fun setHapticFeedback(enabled: Boolean) {
        hapticFeedback = enabled
    }

    /** With cheats on, the action strip gets a Page Up button, the key the cheat menu opens with. */
    fun setCheat(enabled: Boolean) {
        cheats = enabled
        // Rebuilt at once, so the strip gains or loses Page Up without waiting for a layout
        // change.
        buildPredefinedButtons()
    }

    fun setOnCloseListener(listener: OnCloseListener) {
        onCloseListener = listener
    }

    fun setOnVolumeToggle(listener: OnVolumeToggleListener) {
        onVolumeToggle = listener
    }

    fun sdpToPx(size: Int): Float = ViewUtils.sdpToPixels(context, size).toFloat()

    /** A value saved as a fraction of the view's height (vertical) or width, in pixels. */
    fun toPixels(value: Float, vertical: Boolean): Float = value * if (vertical) height else width

    /**
     * Inside the game's folder when that folder lies under external storage, else in
     * AlriRa/games/<id> under the storage root.
     */
    private fun configFile(name: String): File {
        val root = Environment.getExternalStorageDirectory().absolutePath
        return File(if (game.folder.startsWith(root)) "${game.folder}/$name" else "$root/AlriRa/games/${game.id}/$name")
    }

    /** Writes buttons, joystick and orientation to the game's gamepad.json, in fractions of the view's size. */
    fun saveLayout() {
        val w = width.toFloat()
        val h = height.toFloat()
        val saved = buttons.map {
            // Corner radius is stored by height, matching the sy that onSizeChanged scales it by.
            // A button centered at x 540 in a 1080-wide view saves centerX 0.5.
            it.copy(centerX = it.centerX / w, centerY = it.centerY / h, width = it.width / w, height = it.height / h, cornerRadius = it.cornerRadius / h).toJson()
        }
        val stick = joystick.copy(
            centerX = joystick.centerX / w, centerY = joystick.centerY / h,
            outerCircleRadius = joystick.outerCircleRadius / h, knobRadius = joystick.knobRadius / h
        )
        val json = JSONObject().put("buttons", JSONArray(saved)).put("joystick", stick.toJson()).put("orientation", orientation)
        val file = configFile("gamepad.json")
        // Creates the folder so the write does not fail on a game without one.
        file.parentFile?.mkdirs()
        file.writeText(json.toString(4))
    }

    /** Six face buttons (A, B, C below X, Y, Z) at the bottom right, L (Enter) and R (Escape) above, the joystick at the bottom left. */
    fun initDefaultLayout() {
        val size = sdpToPx(36)
        val gap = sdpToPx(8)
        val faces = listOf("X" to KeyEvent.KEYCODE_X, "Y" to KeyEvent.KEYCODE_Y, "Z" to KeyEvent.KEYCODE_Z, "A" to KeyEvent.KEYCODE_A, "B" to KeyEvent.KEYCODE_B, "C" to KeyEvent.KEYCODE_C)
        // Index mod 3 picks the column and index div 3 the row. With width 1000, size 100 and gap
        // 20, X gets x = 1000 − 3·120 + 50 = 690 and Z gets 930, leaving a gap-wide margin on the
        // right. X, Y, Z form the upper row and A, B, C the lower row.
        faces.forEachIndexed { i, (label, keyCode) ->
            val x = width - (3 - i % 3) * (size + gap) + size / 2
            val y = height - (2 - i / 3) * (size + gap) + size / 2
            buttons.add(GamepadButton(x, y, size, size, keyCode, label, Shape.CIRCLE, 0f))
        }
        // One button step above the upper face row.
        val shoulderY = height - 3 * (size + gap) + size / 2
        // Centered at gap + size with twice the size as width, so its left edge sits one gap from
        // the view's edge. R mirrors it on the right.
        buttons.add(GamepadButton(gap + size, shoulderY, size * 2, size * 0.75f, KeyEvent.KEYCODE_ENTER, "L", Shape.ROUNDED_RECTANGLE, gap))
        buttons.add(GamepadButton(width - gap - size, shoulderY, size * 2, size * 0.75f, KeyEvent.KEYCODE_ESCAPE, "R", Shape.ROUNDED_RECTANGLE, gap))
        val outer = sdpToPx(48)
        // The joystick's outer circle sits one gap in from the left and bottom edges.
        joystick = JoystickConfig(
            gap + outer, height - gap - outer, outer, sdpToPx(20), 180, Color.DKGRAY,
            diagonalMovementEnabled = diagonalMovement, dPadMode = false
        )
    }

    fun buildKeyboardLayout() {
        keyboardLayout.clear()
        // A later binding for the same device and button overwrites the earlier one.
        for (binding in controllerKeymaps) keyboardLayout.getOrPut(binding.device) { HashMap() }[binding.button] = binding.keycode
    }

    /** The action strip along the top right: Page Up (with cheats), sound, rotate, close. */
    fun buildPredefinedButtons() {
        predefinedButtons.clear()
        val actions = listOfNotNull(
            if (cheats) 0 to R.string.joipad_page_up else null,
            1 to R.string.joipad_sound, 2 to R.string.joipad_rotate, 3 to R.string.joipad_close
        )
        // Each number in actions is the GamepadAction paired with its label.
        val w = sdpToPx(44)
        val h = sdpToPx(20)
        val gap = sdpToPx(6)
        actions.forEachIndexed { i, (action, label) ->
            val x = width - (actions.size - i) * (w + gap) + w / 2
            // Strip buttons send no key; a tap on one runs its action instead.
            val button = GamepadButton(x, gap + h / 2, w, h, KeyEvent.KEYCODE_UNKNOWN, context.getString(label), Shape.ROUNDED_RECTANGLE, gap)
            predefinedButtons.add(button to GamepadAction(this, action))
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The first layout, with an old size of 0, and any unflagged change leave the layout
        // alone.
        if (!layoutPending || oldw == 0 || oldh == 0) return
        layoutPending = false
        // Example: going from 1920×1080 to 1080×1920 gives sx 0.5625 and sy about 1.78.
        val sx = w.toFloat() / oldw
        val sy = h.toFloat() / oldh
        for (b in buttons) {
            b.centerX *= sx; b.width *= sx; b.centerY *= sy; b.height *= sy; b.cornerRadius *= sy
        }
        joystick.centerX *= sx; joystick.centerY *= sy; joystick.outerCircleRadius *= sy; joystick.knobRadius *= sy
        // The strip is rebuilt at the new width rather than scaled.
        buildPredefinedButtons()
        saveLayout()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets every touch reach the views below.
        if (disabled) return false
        val index = event.actionIndex
        val pointer = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(index)
                val y = event.getY(index)
                // The strip is tested first, so it wins over a pad button beneath it.
                val action = predefinedButtons.firstOrNull { it.first.contains(x, y) }
                val button = buttons.lastOrNull { it.contains(x, y) }
                if (action != null) {
                    action.second.run()
                } else if (button != null) {
                    heldButtons[pointer] = button
                    button.isPressed = true
                    if (hapticFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    onGamepadKeyListener?.onGamepadKeyDown(button.keyCode, KeyEvent(KeyEvent.ACTION_DOWN, button.keyCode))
                } else if (joystickPointer == -1 && hypot(x - joystick.centerX, y - joystick.centerY) < joystick.outerCircleRadius) {
                    joystickPointer = pointer
                    joystick.isPressed = true
                    moveJoystick(x, y)
                } else {
                    // A touch on none of the pad's controls goes on to the game below.
                    return event.actionMasked != MotionEvent.ACTION_DOWN
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // -1 while no finger holds the joystick, so moves are then ignored.
                val at = event.findPointerIndex(joystickPointer)
                if (at >= 0) moveJoystick(event.getX(at), event.getY(at))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> release(pointer)
            // Cancel releases every held button and the joystick. The filter drops the -1 of a
            // free joystick.
            MotionEvent.ACTION_CANCEL -> (heldButtons.keys + joystickPointer).filter { it >= 0 }.forEach { release(it) }
        }
        // Redraws pressed states after every handled event.
        invalidate()
        return true
    }

    private fun moveJoystick(x: Float, y: Float) {
        joystick.moveKnob(x, y)
        joystick.sendDirectionKeys(context, onGamepadKeyListener, 0)
    }

    private fun release(pointer: Int) {
        // Only a finger that held a button sends a key up.
        heldButtons.remove(pointer)?.let {
            it.isPressed = false
            onGamepadKeyListener?.onGamepadKeyUp(it.keyCode, KeyEvent(KeyEvent.ACTION_UP, it.keyCode))
        }
        if (pointer == joystickPointer) {
            joystickPointer = -1
            joystick.isPressed = false
            // The knob is centered before the release keys are sent.
            joystick.currentKnobOffsetX = 0f
            joystick.currentKnobOffsetY = 0f
            joystick.sendDirectionKeys(context, onGamepadKeyListener, 1)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (disabled) return
        // The strip is drawn last, over the pad buttons.
        for (button in buttons + predefinedButtons.map { it.first }) drawButton(canvas, button)
        if (joystick.outerCircleRadius > 0f) {
            paint.color = joystick.color
            // The ring is drawn at half the joystick's alpha, and the knob at full alpha while
            // pressed.
            paint.alpha = joystick.alpha / 2
            canvas.drawCircle(joystick.centerX, joystick.centerY, joystick.outerCircleRadius, paint)
            paint.alpha = if (joystick.isPressed) 255 else joystick.alpha
            canvas.drawCircle(joystick.centerX + joystick.currentKnobOffsetX, joystick.centerY + joystick.currentKnobOffsetY, joystick.knobRadius, paint)
        }
    }

    private fun drawButton(canvas: Canvas, button: GamepadButton) {
        paint.color = button.color
        paint.alpha = if (button.isPressed) 255 else button.alpha
        val left = button.centerX - button.width / 2
        val top = button.centerY - button.height / 2
        when (button.shape) {
            // A circle uses only its width as diameter.
            Shape.CIRCLE -> canvas.drawCircle(button.centerX, button.centerY, button.width / 2, paint)
            Shape.RECTANGLE -> canvas.drawRect(left, top, left + button.width, top + button.height, paint)
            Shape.ROUNDED_RECTANGLE -> canvas.drawRoundRect(left, top, left + button.width, top + button.height, button.cornerRadius, button.cornerRadius, paint)
        }
        paint.color = Color.WHITE
        paint.textSize = button.height / 2.5f
        // Ascent is negative and descent positive, so subtracting half their sum centers the
        // glyphs vertically on centerY.
        canvas.drawText(button.label, button.centerX, button.centerY - (paint.ascent() + paint.descent()) / 2, paint)
    }
}
