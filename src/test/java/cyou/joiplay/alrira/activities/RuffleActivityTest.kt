package cyou.joiplay.alrira.activities

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.fragments.SettingsFragment
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.startProviders
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RuffleActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun providers() = startProviders()

    /**
     * Runs everything queued on the main looper, letting posted work and fragment transactions
     * finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Opens the .swf as a VIEW intent at the launcher's start; the launch intent it sends goes,
     * through the manifest's filter, to the player, which is started with it.
     */
    private fun openFromTheStart(swf: File): ActivityController<RuffleActivity> {
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(swf))).setup()
        idle()
        val app = RuntimeEnvironment.getApplication()
        // Other activities may be started first, so intents are drained until the flash run action
        // appears; if none has it, first throws and the test fails.
        val launch = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == "cyou.alrira.runtime.flash.run" }
        assertEquals(RuffleActivity::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(RuffleActivity::class.java, launch).setup()
    }

    /**
     * Opens a plain HTTP request to the player's local server; callers read either the body or the
     * status code.
     */
    private fun get(path: String) = URL("http://127.0.0.1:4263/$path").openConnection() as HttpURLConnection

    @Test
    fun anOpenedSwfPlaysInRuffleWhoseServerGivesTheSwfAndThePlayer() {
        // Eight fixed bytes followed by 300 patterned ones, which the server must return byte for
        // byte.
        val swf = File(tmp.root, "Game.swf").apply { writeBytes(byteArrayOf(0x46, 0x57, 0x53, 10, 42, 0, 0, 0) + ByteArray(300) { it.toByte() }) }
        val player = openFromTheStart(swf)
        try {
            // The WebView loads index.html from the local server, not the .swf itself.
            assertEquals("http://127.0.0.1:4263/index.html", shadowOf(player.get().webview).lastLoadedUrl)
            assertArrayEquals(swf.readBytes(), get("Game.swf").inputStream.readBytes())
            // ruffle.js is compared with the copy under target/ruffle, a path relative to the
            // test's working directory.
            assertArrayEquals(File("target/ruffle/ruffle/ruffle.js").readBytes(), get("ruffle.js").inputStream.readBytes())
            // Names other than the opened .swf get 404.
            assertEquals(404, get("Other.swf").responseCode)
        } finally {
            player.pause().stop().destroy()
        }
    }

    @Test
    fun aRuffleSettingChosenInTheSettingsScreenReachesThePlayersConfiguration() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.onOptionsItemSelected(RoboMenuItem(R.id.settings))
        idle()
        (main.supportFragmentManager.getCurrentFragment() as SettingsFragment).ruffleQualityButton.performClick()
        idle()
        val list: RecyclerView = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // A RecyclerView creates no view holders before layout, so without measuring and laying it
        // out, position 0 would be null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // "Low"
        val saved = File(AppHelpers.getConfigurationDir(), "settings.json")
        // Waiting on the file keeps the next player from starting with the old settings.
        idleUntil { saved.exists() && saved.readText().contains("\"low\"") } // saved on an IO coroutine

        val player = openFromTheStart(File(tmp.root, "Game.swf").apply { writeBytes(byteArrayOf(0x46, 0x57, 0x53)) })
        try {
            // A newly opened player reads quality from the saved settings, so "low" is its
            // configuration's string value.
            assertEquals("low", player.get().ruffleConfiguration["quality"]?.stringValue)
        } finally {
            player.pause().stop().destroy()
        }
    }

    @Test
    fun thePadsButtonsSendTheirKeysToThePageAndItsCloseButtonEndsThePlayer() {
        val player = openFromTheStart(File(tmp.root, "Game.swf").apply { writeBytes(byteArrayOf(0x46, 0x57, 0x53)) })
        try {
            val activity = player.get()
            val pad = activity.joiPad.view!!
            idleUntil { pad.buttons.isNotEmpty() } // the game has no gamepad.json: the default layout
            // The keys that reach the page's WebView (Robolectric's keeps none)
            val keys = ArrayList<String>()
            // The replacement is installed after the pad is ready; keys go to whichever webview
            // the activity holds when a touch arrives.
            activity.webview = object : WebView(activity) {
                override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                    keys += "${event.action} ${event.keyCode}"
                    return true
                }
            }
            // Each touch is dispatched to webLay and then recycled.
            fun touch(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0).also { activity.webLay.dispatchTouchEvent(it) }.recycle()
            val button = pad.buttons.first()
            touch(MotionEvent.ACTION_DOWN, button.centerX, button.centerY)
            touch(MotionEvent.ACTION_UP, button.centerX, button.centerY)
            // One touch, down then up, gives exactly one key down and one key up with the button's
            // keyCode.
            assertEquals(listOf("${KeyEvent.ACTION_DOWN} ${button.keyCode}", "${KeyEvent.ACTION_UP} ${button.keyCode}"), keys)

            val close = pad.predefinedButtons.map { it.first }.first { it.label == activity.getString(R.string.joipad_close) }
            // Only a down event is sent, and that alone is expected to finish the activity.
            touch(MotionEvent.ACTION_DOWN, close.centerX, close.centerY)
            assertTrue(activity.isFinishing)
        } finally {
            player.pause().stop().destroy()
        }
    }
}
