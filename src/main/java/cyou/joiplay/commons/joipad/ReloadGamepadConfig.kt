/*
 * Reloads a game's on-screen gamepad layout and controller key bindings from gamepad.json and
 * keymap.json. Both files are looked up in a per-game folder under external storage, or directly
 * in the game's folder when that folder lies in external storage. The first main-thread block
 * applies the saved orientation to the activity. After a two-second Thread.sleep that blocks the
 * thread running the coroutine, the second block rebuilds buttons, joystick and key bindings,
 * falling back to the default layout when the file is missing or anything fails.
 */
package cyou.joiplay.commons.joipad

import android.app.Activity
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import cyou.alrira.commons.joipad.VirtualGamepadView
import java.io.File
import keybindings.KeyBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun VirtualGamepadView.reloadGamepadConfig(view: VirtualGamepadView) {
    withContext(Dispatchers.Main) {
        var gamepadPath = "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${view.game.id}/gamepad.json"
        if(view.game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)){
            gamepadPath = "${view.game.folder}/gamepad.json"
        }
        val gamepadFile = File(gamepadPath)
        if (gamepadFile.exists()) {
            val json =
                JSONObject(gamepadFile.readText())
            view.orientation = json.optInt("orientation", view.orientation)
            (view.context as Activity).requestedOrientation=view.orientation
        }
    }
    Thread.sleep(2000L)
    withContext(Dispatchers.Main) {
        val buttons = view.buttons
        var keymapPath = "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${view.game.id}/keymap.json"
        if(view.game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)){
            keymapPath = "${view.game.folder}/keymap.json"
        }


        var gamepadPath = "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${view.game.id}/gamepad.json"
        if(view.game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)){
            gamepadPath = "${view.game.folder}/gamepad.json"
        }
        try {
            buttons.clear()
            val gamepadFile = File(gamepadPath)
            val keymapFile = File(keymapPath)

            if (gamepadFile.exists()) {
                val json =
                    JSONObject(gamepadFile.readText())
                val buttonsArray = json.getJSONArray("buttons")
                // Stored sizes and positions are scaled with toPixels. The flag is true for
                // heights, y coordinates and radii, and false for widths and x coordinates.
                for (i in 0..<buttonsArray.length()) {
                    val buttonJson = buttonsArray.getJSONObject(i)
                    val button = GamepadButton(buttonJson)
                    button.height=view.toPixels(button.height, true)
                    button.width=view.toPixels(button.width, false)
                    button.centerX=view.toPixels(button.centerX, false)
                    button.centerY=view.toPixels(button.centerY, true)
                    button.cornerRadius=view.toPixels(button.cornerRadius, true)
                    buttons.add(button)
                }

                val joystickJson = json.getJSONObject("joystick")
                view.joystick = JoystickConfig(joystickJson)
                view.joystick.centerX=view.toPixels(view.joystick.centerX, false)
                view.joystick.centerY=view.toPixels(view.joystick.centerY, true)
                view.joystick.outerCircleRadius=view.toPixels(view.joystick.outerCircleRadius, true)
                view.joystick.knobRadius=view.toPixels(view.joystick.knobRadius, true)
                // Diagonal movement comes from the view's setting rather than the file. The
                // orientation is stored in the view but is not applied to the activity again here.
                view.joystick.diagonalMovementEnabled=view.diagonalMovement
                view.orientation = json.optInt("orientation", view.orientation)
            } else {
                buttons.clear()
                view.initDefaultLayout()
            }

            // controllerKeymaps is cleared before the bindings are added, so each reload
            // replaces the earlier entries.
            if (keymapFile.exists()) {
                view.controllerKeymaps.clear()
                val arr = JSONArray(keymapFile.readText())
                for (i in 0..<arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val button = obj.getInt("button")
                    val key = obj.getInt("keycode")
                    val device = obj.getString("device")
                    // When no keymap file exists, the earlier bindings are left untouched.
                    view.controllerKeymaps.add(KeyBinding(button, key, device))
                    Log.d(
                        "VirtualGamepadView",
                        "Set " + KeyEvent.keyCodeToString(button) + " -> " + KeyEvent.keyCodeToString(
                            key
                        ) + " for " + device
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception, such as a missing buttons or joystick key, an unknown shape name or a
            // bad keymap entry, discards the loaded buttons and uses the default layout. Key
            // bindings added before the failure stay in place.
            e.printStackTrace()
            buttons.clear()
            view.initDefaultLayout()
        }
        // These calls run on every path, so the keyboard and predefined buttons are rebuilt after
        // either a loaded or a default layout.
        view.invalidate()
        view.buildKeyboardLayout()
        view.buildPredefinedButtons()
    }
}
