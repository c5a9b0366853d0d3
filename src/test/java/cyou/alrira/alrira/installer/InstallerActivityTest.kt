/*
 * Checks the zip import screen. Each test writes a pack with zipOf, opens InstallerActivity on its
 * file Uri and waits with idleUntil for the state the screen settles into. The first test compares
 * the manifest fields on screen, clicks install, then checks three things: the game in the
 * in-memory map, its files under external storage, and the library saved through GameMapLoader.
 * The second test feeds a pack with no manifest.json and expects a refusal that adds nothing.
 */
package cyou.alrira.alrira.installer

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import app.AppHelpers
import cyou.alrira.alrira.R
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.zipOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** "Import from zip": a game pack opened in InstallerActivity and installed by GameInstaller. */
@RunWith(RobolectricTestRunner::class)
class InstallerActivityTest {
    /**
     * The id becomes both the map key and the folder name AlriRa/games/pack1; name fills the title
     * and both the install prompt and installed messages.
     */
    private val manifest = """{"id":"pack1","name":"Pack One","version":"1.0","description":"A small pack",""" +
        """"icon":"icon.png","executable":"index.html","type":"html"}"""

    @Before
    fun start() {
        startProviders()
    }

    private fun open(zip: File): InstallerActivity =
        Robolectric.buildActivity(InstallerActivity::class.java, Intent().setData(Uri.fromFile(zip))).setup().get()

    @Test
    fun packIsShownThenInstalledIntoTheLibrary() {
        val zip = zipOf("pack.jgp", mapOf("manifest.json" to manifest, "index.html" to "<html></html>", "www/data/a.txt" to "a"))
        val activity = open(zip)
        // The install button turns visible only once the manifest has been read, so after this
        // wait the text fields checked below are already filled.
        idleUntil { activity.installButton.visibility == View.VISIBLE }

        assertEquals("Pack One", activity.titleTextView.text.toString())
        assertEquals("1.0", activity.versionTextView.text.toString())
        assertEquals("A small pack", activity.descriptionTextView.text.toString())
        assertEquals(activity.getString(R.string.install_prompt, "Pack One"), activity.messageTextView.text.toString())
        assertEquals(activity.getString(R.string.install), activity.installButton.text.toString())

        // Installing runs after the click returns; the installed message is the sign that it has
        // finished.
        activity.installButton.performClick()
        val done = activity.getString(R.string.installed_format, "Pack One")
        idleUntil { activity.messageTextView.text.toString() == done }

        val folder = File(Environment.getExternalStorageDirectory(), "AlriRa/games/pack1")
        val game = AppHelpers.getGameMap().map["pack1"]!!
        assertEquals("Pack One", game.title)
        assertEquals(folder.absolutePath, game.folder)
        assertEquals("index.html", game.execFile)
        assertEquals("html", game.type)
        assertEquals("<html></html>", File(folder, "index.html").readText())
        // A nested entry is checked so that extraction is shown to keep subfolders, not only files
        // at the pack's root.
        assertEquals("a", File(folder, "www/data/a.txt").readText())
        // saved with the library as well
        assertTrue(GameMapLoader.load().map.containsKey("pack1"))
    }

    @Test
    fun packWithoutManifestIsRefused() {
        val zip = zipOf("nomanifest.jgp", mapOf("index.html" to "<html></html>"))
        val activity = open(zip)
        val error = activity.getString(R.string.gamepack_invalid_manifest)
        // The wait ends on the invalid-manifest message; then the buttons are checked: install
        // becomes INVISIBLE, not GONE, and cancel stays visible.
        idleUntil { activity.messageTextView.text.toString() == error }

        assertEquals(View.VISIBLE, activity.cancelButton.visibility)
        assertEquals(View.INVISIBLE, activity.installButton.visibility)
        assertFalse(AppHelpers.getGameMap().map.containsKey("pack1"))
    }
}
