/*
 * Holds one on-screen joystick's geometry and look, plus its live knob offset and held direction
 * keys, and turns knob position into key events. moveKnob sets the offset from a touch;
 * sendDirectionKeys then maps that offset to keys and, through the handler, sends only the presses
 * and releases that differ from the keys already held. Only geometry, alpha, color and dPadMode
 * survive a JSON round trip.
 */
package cyou.joiplay.commons.joipad

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * As a data class, equals and hashCode also compare the live fields, such as the knob offset and
 * held keys, not just the saved layout.
 */
data class JoystickConfig(
    var centerX: Float, var centerY: Float,
    var outerCircleRadius: Float, var knobRadius: Float,
    var alpha: Int, var color: Int,
    var currentKnobOffsetX: Float = 0f, var currentKnobOffsetY: Float = 0f,
    var isPressed: Boolean = false,
    val activeDirectionKeyCodes: MutableSet<Int> = mutableSetOf(),
    var diagonalMovementEnabled: Boolean = false,
    var dPadMode: Boolean
) {
    /**
     * The four geometry keys are required, and getDouble throws JSONException if one is missing;
     * alpha, color and dPadMode fall back to 180, dark gray and false, and live state starts
     * empty.
     */
    constructor(json: JSONObject) : this(
        centerX = json.getDouble("centerX").toFloat(),
        centerY = json.getDouble("centerY").toFloat(),
        outerCircleRadius = json.getDouble("outerCircleRadius").toFloat(),
        knobRadius = json.getDouble("knobRadius").toFloat(),
        alpha = json.optInt("alpha", 180),
        color = json.optInt("color", Color.DKGRAY),
        dPadMode = json.optBoolean("dPadMode", false)
    )

    fun toJson(): JSONObject = JSONObject().apply {
        put("centerX", centerX)
        put("centerY", centerY)
        put("outerCircleRadius", outerCircleRadius)
        put("knobRadius", knobRadius)
        put("alpha", alpha)
        put("color", color)
        put("dPadMode", dPadMode)
    }

    fun moveKnob(touchX: Float, touchY: Float) {
        val vectorX = touchX - centerX
        val vectorY = touchY - centerY
        val distance = sqrt((vectorX * vectorX + vectorY * vectorY))

        // Clamps the knob to the outer circle: centre (100,100), radius 50 and touch (200,100)
        // give distance 100, scale 0.5 and offset (50,0). A touch at the centre takes the else
        // branch, so it never divides by a distance of 0.
        if (distance > outerCircleRadius) {
            val scale = outerCircleRadius / distance
            currentKnobOffsetX = vectorX * scale
            currentKnobOffsetY = vectorY * scale
        } else {
            currentKnobOffsetX = vectorX
            currentKnobOffsetY = vectorY
        }
    }

    fun sendDirectionKeys(ctx: Context?, handler: KeyEventTarget?, pointerAction: Int) {
        val KEY_UP = KeyEvent.KEYCODE_DPAD_UP
        val KEY_DOWN = KeyEvent.KEYCODE_DPAD_DOWN
        val KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT
        val KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT

        val angle = Math.toDegrees(
            atan2(currentKnobOffsetY, currentKnobOffsetX).toDouble()
        ).toFloat()
        val distance = sqrt((currentKnobOffsetX * currentKnobOffsetX + currentKnobOffsetY * currentKnobOffsetY))
        // Keys are chosen only when the clamped offset passes half the knob radius; with
        // knobRadius 40, offset (15,10) has a distance of about 18, below 20, so no direction is
        // held.
        val deadZone = knobRadius * 0.5f

        val currentKeys = mutableSetOf<Int>()

        if (distance > deadZone) {
            if (diagonalMovementEnabled) {
                // The ranges share their edges and when takes the first match, so exactly 22.5
                // degrees gives right only; offset (30,30) is 45 degrees and gives down and right.
                when (angle) {
                    in -22.5f..22.5f -> currentKeys += KEY_RIGHT
                    in 22.5f..67.5f -> { currentKeys += KEY_DOWN; currentKeys += KEY_RIGHT }
                    in 67.5f..112.5f -> currentKeys += KEY_DOWN
                    in 112.5f..157.5f -> { currentKeys += KEY_DOWN; currentKeys += KEY_LEFT }
                    in 157.5f..180f, in -180f..-157.5f -> currentKeys += KEY_LEFT
                    in -157.5f..-112.5f -> { currentKeys += KEY_UP; currentKeys += KEY_LEFT }
                    in -112.5f..-67.5f -> currentKeys += KEY_UP
                    in -67.5f..-22.5f -> { currentKeys += KEY_UP; currentKeys += KEY_RIGHT }
                }
            } else {
                when (angle) {
                    in -45f..45f -> currentKeys += KEY_RIGHT
                    in 45f..135f -> currentKeys += KEY_DOWN
                    in -135f..-45f -> currentKeys += KEY_UP
                    else -> currentKeys += KEY_LEFT
                }
            }
        }

        when (pointerAction) {
            // Release every held direction key
            1 -> {
                activeDirectionKeyCodes.forEach { key ->
                    handler?.onGamepadKeyUp(key, KeyEvent(KeyEvent.ACTION_UP, key))
                }
                activeDirectionKeyCodes.clear()
            }
            // Update held keys to match the current knob direction
            0 -> {
                // Releases are sent before presses; going from held {UP, RIGHT} to {RIGHT}
                // releases UP only and sends no second press for RIGHT.
                val keysToRelease = activeDirectionKeyCodes.filter { it !in currentKeys }
                keysToRelease.forEach { key ->
                    handler?.onGamepadKeyUp(key, KeyEvent(KeyEvent.ACTION_UP, key))
                }

                val keysToPress = currentKeys.filter { it !in activeDirectionKeyCodes }
                keysToPress.forEach { key ->
                    handler?.onGamepadKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
                }

                activeDirectionKeyCodes.clear()
                activeDirectionKeyCodes.addAll(currentKeys)
            }
        }
    }

    override fun toString(): String =
        "Joystick(centerX=$centerX, centerY=$centerY, outerCircleRadius=$outerCircleRadius, knobRadius=$knobRadius" +
            ", alpha=$alpha, color=$color, currentKnobOffsetX=$currentKnobOffsetX, currentKnobOffsetY=$currentKnobOffsetY" +
            ", isPressed=$isPressed, activeDirectionKeyCodes=$activeDirectionKeyCodes, diagonalMovementEnabled=$diagonalMovementEnabled" +
            ", dPadMode=$dPadMode)"
}
