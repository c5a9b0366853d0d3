/*
 * Follows a Ren'Py launch from the launcher into PermissionActivity and on to PythonSDLActivity.
 * The first test grants storage permission, then checks the handed-over extras and which files
 * from the game's renpy folder are copied into the app's files. The second denies the permission
 * and checks that the host still starts.
 */
package cyou.alrira.renpy

import android.Manifest
import android.content.pm.PackageManager
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.commons.models.Game
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.renpy.android.PythonSDLActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    @Test
    fun aRenPyLaunchCopiesTheGamesRenpyFilesAndHandsTheGameToTheHost() {
        startProviders()
        val app = RuntimeEnvironment.getApplication()
        val folder = File(app.cacheDir, "novel")
        // There are four files under renpy/: the common folder and main.py are expected to stay
        // behind, while the license and fonts are copied.
        for ((path, text) in mapOf("renpy/common/00start.rpy" to "s", "renpy/main.py" to "m", "renpy/license.txt" to "l", "renpy/fonts/font.ttf" to "f")) {
            File(folder, path).apply { parentFile!!.mkdirs() }.writeText(text)
        }
        val game = Game("Novel", "n1", folder.absolutePath, "Novel.exe", type = "renpy")
        // Permission is granted before the launch; the second test covers the denied path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // The launcher's intent for a Ren'Py game (no runtime plug-in installed) reaches this entry.
        LauncherUtils.launchGame(app, game)
        val launch = shadowOf(app).nextStartedActivity
        // The launch intent must resolve through the manifest to PermissionActivity, not straight
        // to the host.
        assertEquals(PermissionActivity::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, launch).setup().get()

        // The copy runs on an IO coroutine, which starts the host when it ends.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val host = shadowOf(activity).nextStartedActivity
        assertEquals(PythonSDLActivity::class.java.name, host.component!!.className)
        assertEquals(game, Json.decodeFromString(Game.serializer(), host.getStringExtra("game")!!))
        assertTrue(host.hasExtra("settings"))

        // Copied files land in filesDir/renpy with the leading renpy/ dropped, so
        // renpy/fonts/font.ttf becomes fonts/font.ttf.
        val copied = File(app.filesDir, "renpy")
        assertEquals("l", File(copied, "license.txt").readText())
        assertEquals("f", File(copied, "fonts/font.ttf").readText())
        assertFalse(File(copied, "common").exists() || File(copied, "main.py").exists())
    }

    @Test
    fun aRenPyLaunchStartsTheGameEvenWhenStoragePermissionIsDenied() {
        startProviders()
        val app = RuntimeEnvironment.getApplication()
        // The game folder is never created here; only the host's start is checked.
        val game = Game("Novel", "n1", File(app.cacheDir, "novel").absolutePath, "Novel.exe", type = "renpy")
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        LauncherUtils.launchGame(app, game)
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        // The player refuses the system's request
        val request = shadowOf(activity).lastRequestedPermission
        // The refusal is delivered by hand, with the same request code and permissions that were
        // requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        // Besides the system's permission screen, the activity starts the host
        idleUntil {
            // Started intents are drained in order until the host's shows up.
            generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == PythonSDLActivity::class.java.name }
        }
    }
}
