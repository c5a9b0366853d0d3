/*
 * Checks app state that outlives a single screen: the game map and settings written to disk and
 * read back, the theme applied to an activity, and the dialog wrapper that will not show while the
 * app is in the background. Each test begins with startProviders in @Before, so the process
 * lifecycle owner follows only this test's activities and the intro counts as done.
 */
package cyou.alrira.alrira

import android.os.Looper
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import app.AppHelpers
import app.theme.ThemeApplier
import cyou.alrira.alrira.models.GameMap
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.getBooleanSetting
import cyou.alrira.commons.models.getStringSetting
import cyou.joiplay.commons.theme.ThemeManager.ThemeConfig
import dialogs.SafeDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    @Before
    fun start() = startProviders()

    @Test
    fun gameMapIsSavedAndLoadedBackInOrder() {
        val map = AppHelpers.getGameMap()
        // A fresh start holds an empty map, so the three games put in below are the whole library.
        assertTrue(map.map.isEmpty())
        map.map["folder1"] = Game("RPG games", "folder1", "", type = "folder", isFolder = true)
        map.map["a1"] = Game("First", "a1", "/sdcard/games/first", type = "rpgmxp", parentGame = "folder1")
        map.map["b2"] = Game("Second", "b2", "/sdcard/games/second", type = "renpy")
        // The save is only scheduled, not written at once, so the test waits until a fresh load
        // sees all three games before it compares anything.
        AppHelpers.scheduleGameMapSave()

        idleUntil { GameMapLoader.load().map.size == 3 }
        val loaded = GameMapLoader.load()
        // Comparing the key lists checks that insertion order survives the round trip, not only
        // the contents.
        assertEquals(listOf("folder1", "a1", "b2"), loaded.map.keys.toList())
        assertEquals(map, loaded)
        assertEquals("folder1", loaded.map["a1"]!!.parentGame)
    }

    @Test
    fun settingsReadTheirDefaultsAndKeepAChangedValue() {
        val settings = AppHelpers.getSettings()
        assertFalse(getBooleanSetting(settings.app, "lockscreen", false))
        assertEquals("top-center", getStringSetting(settings.rpg, "verticalScreenAlign", "top-center"))

        // The boolean goes in the third argument of PrimitiveData and the string in the second;
        // the other arguments stay null.
        settings.app["lockscreen"] = PrimitiveData(null, null, true)
        settings.rpg["verticalScreenAlign"] = PrimitiveData(null, "center", null)
        SettingsFactory.save(settings, null)

        val reloaded = SettingsFactory.load()
        assertTrue(getBooleanSetting(reloaded.app, "lockscreen", false))
        assertEquals("center", getStringSetting(reloaded.rpg, "verticalScreenAlign", "top-center"))
        // A game whose settings were never saved loads as null rather than as defaults.
        assertNull(SettingsFactory.load(Game("Game", "g1", "/nowhere", type = "html")))
    }

    @Test
    fun themeApplierSetsTheDarkOrLightThemeAndTheAccentOverlay() {
        // Each pass builds a new activity, so attributes set by the night theme cannot carry over
        // into the day check.
        for ((theme, light) in listOf("night" to false, "day" to true)) {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
            ThemeApplier.applyTheme(activity, ThemeConfig(theme, "1E88E5", "000000"), false)

            val value = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.isLightTheme, value, true)
            // isLightTheme resolves to a nonzero data value for a light theme and zero for a dark
            // one.
            assertEquals(light, value.data != 0)
            activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true)
            assertEquals(0xFF1E87E1.toInt(), value.data)
        }
    }

    @Test
    fun safeDialogShowsOnlyWhileTheAppIsInTheForeground() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val shown = SafeDialog(controller.get()).show { title(text = "In front") }
        assertTrue(shown.isShowing)
        shown.dismiss()
        assertFalse(shown.isShowing)

        // Pausing and stopping the only activity, then moving the clock on two seconds, lets the
        // process lifecycle owner send its delayed pause and stop, so the app counts as in the
        // background.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(AlriRa.debugMode)
        val hidden = SafeDialog(controller.get()).show { title(text = "Behind") }
        assertFalse(hidden.isShowing)
    }
}
