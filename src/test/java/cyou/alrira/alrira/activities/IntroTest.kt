/*
 * Follows a first start from nothing. With the intro's saved state deleted, the main activity
 * finishes at once and starts the intro activity. The test steps through its slides until the
 * final button marks the intro done and opens the library. button() searches the view tree depth
 * first for a shown button with the given text, so buttons on hidden slides are passed over.
 */
package cyou.alrira.alrira.activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import app.AppHelpers
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.models.IntroLoader
import cyou.alrira.alrira.startProviders
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    /**
     * Advancing the clock a whole second, rather than only draining due tasks, lets delayed slide
     * transitions run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun button(view: View, text: String): Button? = when {
        view is Button && view.isShown && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun aFirstStartShowsTheIntroWhoseDoneOpensTheLibraryWhereLaterStartsGo() {
        startProviders()
        // startProviders saved the intro as done; deleting its file puts the app back in the
        // first-start state.
        File(AppHelpers.getConfigurationDir(), "intro.json").delete()
        val first = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(first.isFinishing)
        val introIntent = shadowOf(first).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, introIntent.component!!.className)

        val intro = Robolectric.buildActivity(IntroActivity::class.java, introIntent).setup().get()
        idle()
        val root = intro.window.decorView
        // Next pages on; the terms and privacy slides hold the user until their box is ticked.
        for (slide in 0 until 7) {
            for (box in listOf(R.id.tos_check, R.id.cbPrivacy)) {
                intro.findViewById<CheckBox?>(box)?.takeIf { it.isShown && !it.isChecked }?.performClick()
            }
            // The loop ends early once no shown Next button remains, which leaves the last slide
            // up; seven rounds is only an upper bound.
            button(root, "Next")?.performClick() ?: break
            idle()
        }
        // Reaching the last slide does not mark the intro done by itself; only the okay button
        // does.
        assertFalse(IntroLoader.load().done)
        button(root, intro.getString(R.string.okay_button))!!.performClick()
        assertTrue(IntroLoader.load().done)
        assertTrue(intro.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(intro).nextStartedActivity).setup().get()
        idle()
        assertFalse(main.isFinishing)
        assertTrue(main.supportFragmentManager.getCurrentFragment() is LauncherFragment)
    }
}
