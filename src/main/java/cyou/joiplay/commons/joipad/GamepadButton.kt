/*
 * Holds one on-screen gamepad button with its position, size, look, bound key code and press
 * state, plus a hit test and a round trip to JSON. The secondary constructors fill in defaults and
 * then a random UUID before reaching the primary constructor. As a result, every button built
 * without an explicit id gets a unique one. toJson writes the fields a saved layout needs, and the
 * JSONObject constructor reads them back with the pressed state set to false.
 */
package cyou.joiplay.commons.joipad

import android.graphics.Color
import java.util.UUID
import org.json.JSONObject

data class GamepadButton(
    val id: String,
    var centerX: Float,
    var centerY: Float,
    var width: Float,
    var height: Float,
    var color: Int,
    var alpha: Int,
    var keyCode: Int,
    val label: String,
    var shape: Shape,
    var cornerRadius: Float,
    var isPressed: Boolean,
    val isUndeletable: Boolean,
    val isUnmovable: Boolean = false
) {
    /**
     * The default look is dark gray at alpha 180, not pressed and deletable, and the next
     * constructor supplies the id.
     */
    constructor(
        centerX: Float,
        centerY: Float,
        width: Float,
        height: Float,
        keyCode: Int,
        label: String,
        shape: Shape,
        cornerRadius: Float
    ) : this(
        centerX, centerY, width, height, Color.DKGRAY, 180, keyCode, label, shape, cornerRadius,
        false, false
    )


    constructor(
        centerX: Float,
        centerY: Float,
        width: Float,
        height: Float,
        color: Int,
        alpha: Int,
        keyCode: Int,
        label: String,
        shape: Shape,
        cornerRadius: Float,
        isPressed: Boolean,
        isUndeletable: Boolean
    ) : this(
        UUID.randomUUID().toString(),
        centerX, centerY, width, height, color, alpha, keyCode, label, shape, cornerRadius,
        isPressed, isUndeletable
    )


    /**
     * A circle is tested against a radius of width / 2 and ignores height; e.g. with center (100,
     * 100) and width 40, the point (120, 100) gives 400 <= 400, a hit. Both rectangle shapes use
     * the same inclusive box, so points in a rounded corner still count.
     */
    fun contains(x: Float, y: Float): Boolean {
        return when (shape) {
            Shape.CIRCLE -> {
                val dx = x - centerX
                val dy = y - centerY
                val radius = width / 2f
                dx * dx + dy * dy <= radius * radius
            }

            Shape.RECTANGLE, Shape.ROUNDED_RECTANGLE -> {
                x >= centerX - width / 2 && x <= centerX + width / 2 &&
                        y >= centerY - height / 2 && y <= centerY + height / 2
            }
        }
    }

    fun toJson(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("centerX", centerX)
        obj.put("centerY", centerY)
        obj.put("width", width)
        obj.put("height", height)
        obj.put("color", color)
        obj.put("alpha", alpha)
        obj.put("keyCode", keyCode)
        obj.put("label", label)
        obj.put("shape", shape.name)
        obj.put("cornerRadius", cornerRadius)
        obj.put("isUndeletable", isUndeletable)
        obj.put("isUnmovable", false)
        return obj
    }

    /**
     * If color, alpha, keyCode, label or shape are missing, the getters throw, and an unknown
     * shape name makes valueOf throw. A missing cornerRadius becomes 0 and a missing isUndeletable
     * becomes false. The id key is not read, so the button gets a fresh UUID.
     */
    constructor(obj: JSONObject) : this(
        obj.getDouble("centerX").toFloat(),
        obj.getDouble("centerY").toFloat(),
        obj.getDouble("width").toFloat(),
        obj.getDouble("height").toFloat(),
        obj.getInt("color"),
        obj.getInt("alpha"),
        obj.getInt("keyCode"),
        obj.getString("label"),
        Shape.valueOf(obj.getString("shape")),
        obj.optDouble("cornerRadius", 0.0).toFloat(),
        false,
        obj.optBoolean("isUndeletable", false)
    )
}
