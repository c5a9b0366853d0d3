/*
 * Exercises LauncherFileCallback as MainActivity would call it after a file is picked. With index
 * 0 it starts InstallerActivity on the file; with index 1 it imports a game archive. Each test
 * builds MainActivity and idles the main looper so the current fragment is the LauncherFragment.
 * It then drives the dialogs the callback shows. The archive test goes through a password prompt,
 * extraction into external storage and the title, version and icon dialogs. It ends by checking
 * the saved game and the row the library list renders.
 */
package cyou.alrira.alrira.installer

import android.os.Environment
import android.os.Looper
import android.widget.TextView
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.fragments.LauncherFileCallback
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.zipOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

/** The library's "import from zip" and "import game" menu items, as MainActivity hands them the chosen file. */
@RunWith(RobolectricTestRunner::class)
class LibraryImportTest {
    @Before
    fun start() {
        startProviders()
        // the free-space checks read the data partition, which Robolectric reports empty
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
    }

    /**
     * Writes each entry from a text stream into a zip4j archive in the cache folder, encrypted
     * with ZIP_STANDARD under the given password; fileNameInZip must be set because a stream
     * carries no file name of its own.
     */
    private fun passwordZip(name: String, password: String, entries: Map<String, String>): File {
        val zip = File(RuntimeEnvironment.getApplication().cacheDir, name)
        val zipFile = ZipFile(zip, password.toCharArray())
        for ((entry, text) in entries) {
            val params = ZipParameters().apply {
                isEncryptFiles = true
                encryptionMethod = EncryptionMethod.ZIP_STANDARD
                fileNameInZip = entry
            }
            zipFile.addStream(text.byteInputStream(), params)
        }
        // Closes the archive before its File is handed to the callback.
        zipFile.close()
        return zip
    }

    private fun library(): Pair<MainActivity, LauncherFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the pending fragment transaction run so getCurrentFragment returns the
        // LauncherFragment that the cast below expects.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.supportFragmentManager.getCurrentFragment() as LauncherFragment
    }

    @Test
    fun zipOpensTheInstaller() {
        val pack = zipOf("pack.zip", mapOf("manifest.json" to "{}"))
        val (activity, fragment) = library()

        // Index 0 hands the file straight on without opening it, so even a manifest of "{}" gets
        // as far as starting the installer.
        LauncherFileCallback(fragment, 0).invoke(MaterialDialog(activity), pack)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(InstallerActivity::class.java.name, started.component!!.className)
        // The installer receives the picked file only through the intent's data path.
        assertEquals(pack.absolutePath, started.data!!.path)
    }

    @Test
    fun aFileThatIsNoZipShowsAnErrorAndStartsNoInstaller() {
        // The name ends in .zip but the content is plain text, so the callback must look inside
        // the file rather than trust its extension.
        val notZip = File(RuntimeEnvironment.getApplication().cacheDir, "broken.zip").apply { writeText("not a zip") }
        val (activity, fragment) = library()

        LauncherFileCallback(fragment, 0).invoke(MaterialDialog(activity), notZip)
        // Lets the error dialog that the callback posted become the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(shadowOf(activity).nextStartedActivity)
        val message = (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<TextView>(R.id.md_text_message)
        assertEquals(activity.getString(R.string.message_invalid_file), message.text.toString())
    }

    @Test
    fun passwordArchiveIsExtractedThenAddedAfterTheTitleAndIconDialogs() {
        // One top folder, MyGame, holds three things: Game.exe, a Game.ini whose Title line gives
        // the game's title, and www/js/rpg_core.js, which makes the detected type rpgmmv.
        val archive = passwordZip(
            "game.zip",
            "secret",
            mapOf("MyGame/Game.exe" to "MZ", "MyGame/Game.ini" to "[Game]\nTitle=My MV Game\n", "MyGame/www/js/rpg_core.js" to "//")
        )
        val (activity, fragment) = library()

        LauncherFileCallback(fragment, 1).invoke(MaterialDialog(activity), archive)
        shadowOf(Looper.getMainLooper()).idle()
        val password = ShadowDialog.getLatestDialog() as MaterialDialog
        password.getInputField().setText("secret")
        password.getActionButton(WhichButton.POSITIVE).performClick()
        // Extraction runs after the password click; a new dialog that is showing marks its end.
        idleUntil { ShadowDialog.getLatestDialog().let { it !== password && it.isShowing } } // the title

        // The executable's parent is the extracted game folder: it sits directly in AlriRa/games,
        // and rpg_core.js lies right under it, so the archive's MyGame/ prefix has been dropped.
        val folder = File(fragment.gameEntry.executable).parentFile!!
        assertEquals(File(Environment.getExternalStorageDirectory(), "AlriRa/games").absolutePath, folder.parent)
        assertTrue(File(folder, "www/js/rpg_core.js").exists())
        assertEquals("My MV Game", fragment.gameEntry.title)

        // the title, the version and the icon dialogs, each shown as the one before closes
        repeat(3) { (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick() }
        // The game joins the fragment's list only after the last of the three dialogs is
        // confirmed.
        idleUntil { fragment.games.any { it.title == "My MV Game" } }

        val game = AppHelpers.getGameMap().map.values.single { it.title == "My MV Game" }
        assertEquals("rpgmmv", game.type)
        assertEquals(folder.absolutePath, game.folder)
        assertEquals("Game.exe", game.execFile)
        // the library shows the new game's row at once
        val list = fragment.gListView
        // Robolectric creates RecyclerView rows only after measure and layout, so each call lays
        // the list out at 1080 by 1920 first. It then reads the itemTitle of every row that has a
        // view holder; positions without one yield null and are skipped.
        val shown = {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.itemTitle)?.text?.toString() }
        }
        idleUntil { "My MV Game" in shown() }
        assertTrue("My MV Game" in shown())
    }
}
