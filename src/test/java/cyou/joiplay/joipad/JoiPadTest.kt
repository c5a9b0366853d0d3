/*
 * Tests the on-screen pad attached over a plain activity's FrameLayout. It covers a button laid
 * out from the game's gamepad.json, the joystick's dead zone and direction keys, and the built-in
 * sound and close buttons. Each test writes gamepad.json first, attaches a new pad, records key
 * callbacks into one shared list, and sends raw MotionEvents to the layout. Positions in
 * gamepad.json are fractions, so touch points are computed from the pad's measured width and
 * height.
 */
package cyou.joiplay.joipad

import android.app.Activity
import android.os.Environment
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import cyou.alrira.alrira.R
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.startProviders
import cyou.alrira.commons.joipad.KeyDownListener
import cyou.alrira.commons.joipad.KeyUpListener
import cyou.alrira.commons.models.Game
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A player's pad: attached over the player's layout, laid out from the game's gamepad.json (keymap.json: GameMenuTest.keyMappingSavesAPickIntoKeymapJson). */
@RunWith(RobolectricTestRunner::class)
class JoiPadTest {
    private val game = Game("Heroes", "pad1", "/games/heroes", type = "rpgmmv")
    /**
     * The test writes gamepad.json under the id pad1 in external storage, not under the Game's
     * folder string "/games/heroes".
     */
    private val folder = File(Environment.getExternalStorageDirectory(), "AlriRa/games/pad1")
    private val keys = ArrayList<String>()
    private lateinit var layout: FrameLayout

    @Before
    fun gamepadJson() {
        startProviders()
        // keyCode 54 is the value of KeyEvent.KEYCODE_Z that the first test checks. The joystick
        // radii are taken against the pad's height, as the joystick test's offsets assume.
        folder.mkdirs()
        // A Z button right of centre and the joystick left of it, in fractions of the pad's size.
        File(folder, "gamepad.json").writeText(
            """{"buttons": [{"centerX": 0.75, "centerY": 0.5, "width": 0.1, "height": 0.1, "color": -12303292,
               "alpha": 180, "keyCode": 54, "label": "Z", "shape": "CIRCLE"}],
               "joystick": {"centerX": 0.25, "centerY": 0.5, "outerCircleRadius": 0.2, "knobRadius": 0.1}}"""
        )
    }

    private fun attach(): JoiPad {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        layout = FrameLayout(activity)
        activity.setContentView(layout)
        val pad = JoiPad(game)
        pad.attach(activity, layout)
        val listener = object : KeyDownListener, KeyUpListener {
            override fun onKeyDown(keyCode: Int) { keys += "down $keyCode" }
            override fun onKeyUp(keyCode: Int) { keys += "up $keyCode" }
        }
        pad.keyDownListener = listener
        pad.keyUpListener = listener
        // The tests wait until the pad lists its buttons before computing any touch point.
        idleUntil { pad.view!!.buttons.isNotEmpty() }
        return pad
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(0, 0, action, x, y, 0)
        layout.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun touchedButtonSendsItsKeyDownThenUp() {
        val view = attach().view!!
        // The Z button's centre is at 0.75 of the width and 0.5 of the height.
        val x = view.width * 0.75f
        val y = view.height * 0.5f
        touch(MotionEvent.ACTION_DOWN, x, y)
        assertEquals(listOf("down ${KeyEvent.KEYCODE_Z}"), keys)
        touch(MotionEvent.ACTION_UP, x, y)
        assertEquals(listOf("down ${KeyEvent.KEYCODE_Z}", "up ${KeyEvent.KEYCODE_Z}"), keys)
    }

    @Test
    fun joystickPushedRightPastTheDeadZoneSendsDpadRight() {
        val view = attach().view!!
        val x = view.width * 0.25f
        val y = view.height * 0.5f
        touch(MotionEvent.ACTION_DOWN, x, y)
        // The dead zone is half the knob radius: 0.05 of the height.
        touch(MotionEvent.ACTION_MOVE, x + view.height * 0.04f, y)
        // A move of 0.04 of the height stays inside the 0.05 dead zone, so no key is sent.
        assertEquals(emptyList<String>(), keys)
        // A move of 0.15 of the height is past the dead zone and within the 0.2 outer radius,
        // giving a right press.
        touch(MotionEvent.ACTION_MOVE, x + view.height * 0.15f, y)
        assertEquals(listOf("down ${KeyEvent.KEYCODE_DPAD_RIGHT}"), keys)
        // Lifting the finger releases the same direction key.
        touch(MotionEvent.ACTION_UP, x + view.height * 0.15f, y)
        assertEquals(listOf("down ${KeyEvent.KEYCODE_DPAD_RIGHT}", "up ${KeyEvent.KEYCODE_DPAD_RIGHT}"), keys)
    }

    @Test
    fun soundAndCloseButtonsCallThePlayersListeners() {
        val view = attach().view!!
        val calls = ArrayList<String>()
        view.setOnVolumeToggle { calls += "sound $it" }
        view.setOnCloseListener { calls += "close" }
        fun tap(label: Int) {
            // predefinedButtons holds pairs; the button is the first of each, found by its
            // localised label.
            val button = view.predefinedButtons.map { it.first }.first { it.label == view.context.getString(label) }
            touch(MotionEvent.ACTION_DOWN, button.centerX, button.centerY)
            touch(MotionEvent.ACTION_UP, button.centerX, button.centerY)
        }
        tap(R.string.joipad_sound)
        tap(R.string.joipad_sound)
        tap(R.string.joipad_close)
        // The sound toggle starts on, so two taps report false then true. None of the built-in
        // buttons sends a key to the listeners.
        assertEquals(listOf("sound false", "sound true", "close"), calls)
        assertEquals(emptyList<String>(), keys)
    }
}
