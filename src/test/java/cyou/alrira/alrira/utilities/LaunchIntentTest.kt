/*
 * Checks which action, target package and extras the launcher puts on a game's launch intent.
 * Runtime plug-ins are faked by installing packages into Robolectric's package manager, with
 * metadata listing their types and an optional version. Each game's folder is a temporary
 * directory.
 */
package cyou.alrira.alrira.utilities

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import cyou.alrira.commons.models.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.Json

@RunWith(RobolectricTestRunner::class)
class LaunchIntentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * This is a getter, so each use asks Robolectric for the current application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** A runtime plug-in app as Android's package manager lists it. */
    private fun installRuntime(packageName: String, types: String, version: String?, versionCode: Int) {
        val info = PackageInfo()
        info.packageName = packageName
        info.versionCode = versionCode
        info.applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            metaData = Bundle().apply {
                // Types are one semicolon-separated string, and the version key is left out
                // entirely when version is null, which the null-version test relies on.
                putString("cyou.alrira.runtime.types", types)
                if (version != null) putString("cyou.alrira.runtime.version", version)
            }
        }
        shadowOf(context.packageManager).installPackage(info)
    }

    @Test
    fun rpgMakerXpGameGoesToItsPluginWithGameSettingsAndScripts() {
        installRuntime("cyou.alrira.runtime.rpgm", "rpgmxp;rpgmvx;rpgmvxace", "1", 3)
        val game = Game("Quest", "q1", tmp.root.absolutePath, "Game.exe", type = "rpgmxp")

        val intent = LauncherUtils.buildLaunchIntent(context, game).intent

        // Here the action carries the game's own type, rpgmxp, while the package is the plug-in
        // that listed it.
        assertEquals("cyou.alrira.runtime.rpgmxp.run", intent.action)
        assertEquals("cyou.alrira.runtime.rpgm", intent.`package`)
        // The game travels as JSON and must decode back to an equal Game.
        assertEquals(game, Json.decodeFromString(Game.serializer(), intent.getStringExtra("game")!!))
        assertTrue(intent.getStringExtra("settings")!!.startsWith("{"))
        assertEquals(listOf("pokefix.rb", "inoritilemapfix.rb", "disableautotiles.rb"), intent.getStringArrayListExtra("postloadScripts"))
    }

    @Test
    fun renpyGamePicksTheRuntimeThatFitsItsScriptVersion() {
        installRuntime("cyou.alrira.runtime.renpy7", "renpy", "74111", 1)
        installRuntime("cyou.alrira.runtime.renpy8", "renpy", "80200", 2)
        tmp.newFolder("game")
        // The game's script version is 7.4.11; of runtimes at 74111 and 80200, the expected pick
        // is renpy7, not the newest.
        tmp.newFile("game/script_version.txt").writeText("(7, 4, 11)")
        val game = Game("Novel", "n1", tmp.root.absolutePath, "Novel.exe", type = "renpy")

        val intent = LauncherUtils.buildLaunchIntent(context, game).intent

        assertEquals("cyou.alrira.runtime.renpy.run", intent.action)
        assertEquals("cyou.alrira.runtime.renpy7", intent.`package`)
    }

    @Test
    fun aRenpyRuntimeWithoutAVersionCountsAsTheNewest() {
        installRuntime("cyou.alrira.runtime.renpy8", "renpy", "80200", 2)
        // There is no script_version.txt here, and the runtime with no version metadata wins over
        // the one at 80200.
        installRuntime("cyou.alrira.runtime.renpynext", "renpy", null, 3)
        val game = Game("Novel", "n1", tmp.root.absolutePath, "Novel.exe", type = "renpy")

        val intent = LauncherUtils.buildLaunchIntent(context, game).intent

        assertEquals("cyou.alrira.runtime.renpynext", intent.`package`)
    }

    @Test
    fun withoutAPluginTheIntentResolvesByActionAndGodotKeepsItsStoredType() {
        // Only a small Game.pck is present; the expected action is godot4 while the stored type
        // stays "godot".
        tmp.newFile("Game.pck").writeBytes(byteArrayOf(0x47, 0x44, 0x50, 0x43, 1, 0, 0, 0, 4))
        val game = Game("Platformer", "g1", tmp.root.absolutePath, "Game.exe", type = "godot")

        val intent = LauncherUtils.buildLaunchIntent(context, game).intent

        assertEquals("cyou.alrira.runtime.godot4.run", intent.action)
        // With no plug-in installed the package stays null, so the system resolves the intent by
        // its action alone.
        assertNull(intent.`package`)
        assertEquals("godot", game.type)
    }
}
