/*
 * Adds games to the library under Robolectric in three ways: through the toolbar's folder chooser,
 * by opening a folder from another app, and by opening a zip archive through an ACTION_VIEW
 * intent. start grants storage read access and reports ample free space on the data directory
 * before each test. The fixture helpers write minimal RPG Maker MV and Ren'Py folders to external
 * storage, each with a title in that engine's own file. finishAdd confirms the title, version and
 * icon dialogs in that order, then lays out the library list until a row with the given title
 * appears. Tests check that row, the saved game map and the dialogs' behavior.
 */
package cyou.alrira.alrira.fragments

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.work.WorkManager
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.adapters.GameTitleAdapter
import cyou.alrira.alrira.chooserRow
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.zipOf
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.PrimitiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** Adding a game from a folder, from the toolbar as a new user does, and from a file opened in another app. */
@RunWith(RobolectricTestRunner::class)
class AddGameTest {
    private val storage: File get() = Environment.getExternalStorageDirectory()

    @Before
    fun start() {
        startProviders()
        // the chooser lists shared storage, and the archive import checks the free space
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // Registers 100000 blocks as total, free and available for the data directory, so the
        // archive import's free-space check finds room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000)
    }

    /**
     * The MV layout has an exe, www/js/rpg_core.js, and www/data/System.json; its gameTitle,
     * Heroes of Light, is what the title field shows first.
     */
    private fun mvFolder(): File = File(storage, "heroes").apply {
        File(this, "www/js").mkdirs()
        File(this, "www/data").mkdirs()
        File(this, "Game.exe").writeText("MZ")
        File(this, "www/js/rpg_core.js").writeText("//")
        File(this, "www/data/System.json").writeText("{\"gameTitle\":\"Heroes of Light\"}")
    }

    /**
     * The Ren'Py layout has renpy/main.py, and game/options.rpy whose config.name gives the title
     * Night Novel.
     */
    private fun renpyFolder(): File = File(storage, "night").apply {
        File(this, "renpy").mkdirs()
        File(this, "game").mkdirs()
        File(this, "Night.exe").writeText("MZ")
        File(this, "renpy/main.py").writeText("#")
        File(this, "game/options.rpy").writeText("define config.name = _(\"Night Novel\")\n")
    }

    /** The dialog that shows last once it holds the view id. */
    private fun dialogWith(id: Int): MaterialDialog {
        // The add dialogs open one after another, so waiting for a showing dialog that holds the
        // id pins down which step is on screen.
        idleUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(id) != null } == true }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /** Picks folder in the toolbar's "Add game folder" chooser. */
    private fun addFromToolbar(activity: MainActivity, folder: File) {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.addGame))
        val chooser = ShadowDialog.getLatestDialog() as MaterialDialog
        chooserRow(chooser, folder.name).performClick()
        // Idling after the row click lets the chooser take the selection before the positive
        // button confirms it.
        shadowOf(Looper.getMainLooper()).idle()
        chooser.getActionButton(WhichButton.POSITIVE).performClick()
    }

    /** The title dialog's field, once it shows. */
    private fun titleField(): TextInputLayout = dialogWith(R.id.game_search_content_field).findViewById(R.id.game_search_content_field)

    /** OK on the title, Apply on the version, OK on the icon; then the library row of title, as title and engine. */
    private fun finishAdd(activity: MainActivity, title: String): List<String> {
        // Waits for the title dialog, so the next line presses OK on it and not on an earlier
        // dialog.
        titleField()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        dialogWith(R.id.input).getActionButton(WhichButton.POSITIVE).performClick()
        dialogWith(R.id.iconImageView).getActionButton(WhichButton.POSITIVE).performClick()
        var row: List<String> = emptyList()
        // Lays out again on each try because the row arrives after the dialogs close; mapNotNull
        // skips positions without a holder, and an empty row keeps idleUntil polling.
        idleUntil {
            val list = (activity.supportFragmentManager.getCurrentFragment() as LauncherFragment).gListView
            list.measure(0, 0)
            list.layout(0, 0, 1080, 4000)
            row = (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
                .map { listOf(it.findViewById<MaterialTextView>(R.id.itemTitle).text.toString(), it.findViewById<MaterialTextView>(R.id.itemType).text.toString()) }
                .firstOrNull { it[0] == title }.orEmpty()
            row.isNotEmpty()
        }
        return row
    }

    private fun library(intent: Intent? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun anRpgMakerMvAndARenPyFolderEachGiveARowWithTheirEngine() {
        val activity = library()
        addFromToolbar(activity, mvFolder())
        assertEquals("Heroes of Light", titleField().editText!!.text.toString())
        assertEquals(listOf("Heroes of Light", "RPG Maker MV"), finishAdd(activity, "Heroes of Light"))

        addFromToolbar(activity, renpyFolder())
        assertEquals(listOf("Night Novel", "Ren'Py"), finishAdd(activity, "Night Novel"))
        // The stored type is renpy while the row shows Ren'Py.
        assertEquals("renpy", AppHelpers.getGameMap().map.values.single { it.title == "Night Novel" }.type)
    }

    @Test
    fun aStoredGameWithoutParentStaysListedAfterAnotherIsAddedInASortedLibrary() {
        // Saves a game with a null parentGame and a Title (A to Z) sort before the library starts,
        // so both are read at startup.
        AppHelpers.getGameMap().apply { map["o1"] = Game("Old Tale", "o1", "/sdcard/games/old", "Old.exe", type = "renpy", parentGame = null) }.save()
        AppHelpers.getSettings().also { it.app["sort"] = PrimitiveData(null, "Title (A to Z)", null) }.let { SettingsFactory.save(it, null) }
        val activity = library()
        addFromToolbar(activity, mvFolder())
        finishAdd(activity, "Heroes of Light")

        val list = (activity.supportFragmentManager.getCurrentFragment() as LauncherFragment).gListView
        list.layout(0, 0, 1080, 4000)
        val titles = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<MaterialTextView>(R.id.itemTitle).text.toString() }
        // Sorting the titles makes the check depend only on both rows being present, not on their
        // order on screen.
        assertEquals(listOf("Heroes of Light", "Old Tale"), titles.sorted())
    }

    @Test
    fun filteredTitleSuggestionsCountOnlyTheMatches() {
        // Three catalog titles are zipped as metadata.zip in filesDir, and the content filter is
        // turned off so all three count as suggestions.
        val catalog = """[{"id":"1","title":"Heroes of Light","version":"1"},{"id":"2","title":"Crystal Saga","version":"1"},{"id":"3","title":"Autumn Letters","version":"1"}]"""
        zipOf("metadata.zip", mapOf("games.json" to catalog)).copyTo(File(RuntimeEnvironment.getApplication().filesDir, "metadata.zip"))
        AppHelpers.getSettings().also {
            it.app["contentFilter"] = PrimitiveData(null, null, false)
            it.app["contentFilterDisabled"] = PrimitiveData(null, null, true)
        }.let { SettingsFactory.save(it, null) }
        val activity = library()
        idleUntil { (activity.supportFragmentManager.getCurrentFragment() as LauncherFragment).suggestions.size == 3 }
        addFromToolbar(activity, mvFolder())
        val field = dialogWith(R.id.game_title_field).findViewById<TextInputLayout>(R.id.game_title_field).editText as AutoCompleteTextView
        val titles = field.adapter as GameTitleAdapter

        var filtered = false
        // The filter calls back when it is done, so the flag lets idleUntil wait for the result.
        titles.filter.filter("Heroes of Light") { filtered = true }
        idleUntil { filtered }
        // Only one of the three titles matches, and count must reflect just that one.
        assertEquals(listOf("Heroes of Light"), (0 until titles.count).map { titles.getItem(it)?.title })
    }

    @Test
    fun anEmptyTitleIsRefused() {
        val activity = library()
        addFromToolbar(activity, mvFolder())
        // With the field empty, OK must leave the title dialog showing, and no newer dialog may
        // open.
        titleField().editText!!.setText("")
        val titleDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        titleDialog.getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(titleDialog.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() === titleDialog)
    }

    @Test
    fun aFolderOpenedInAnotherAppIsAddedWithItsEngine() {
        // A file URI of the folder with type inode/directory; MainActivity has to be among the
        // activities offered for it.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(mvFolder()), "inode/directory")
        val offered = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(intent, 0)
        assertTrue(offered.any { it.activityInfo.name == MainActivity::class.java.name })

        // Starting with the intent skips the toolbar, so finishAdd goes straight to the title
        // dialog.
        val activity = library(intent)
        assertEquals(listOf("Heroes of Light", "RPG Maker MV"), finishAdd(activity, "Heroes of Light"))
    }

    @Test
    fun anArchiveOpenedInAnotherAppGoesThroughTheArchiveImport() {
        val archive = zipOf(
            "novel.zip",
            mapOf("Novel/Game.exe" to "MZ", "Novel/www/js/rpg_core.js" to "//", "Novel/www/data/System.json" to "{\"gameTitle\":\"Zipped Tale\"}")
        )
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(archive), "application/zip")
        val offered = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(intent, 0)
        assertTrue(offered.any { it.activityInfo.name == MainActivity::class.java.name })

        // opened while the app runs, after the start's cache clean (it removes AlriRa/games folders
        // of no saved game, as the import's is until its dialogs end)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // Waits until at least one ClearCacheWorker job exists and every one has finished.
        idleUntil { work.getWorkInfosByTag("ClearCacheWorker").get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } } }
        // newIntent delivers the archive to the already running activity.
        controller.newIntent(intent)
        assertEquals(listOf("Zipped Tale", "RPG Maker MV"), finishAdd(controller.get(), "Zipped Tale"))
        val game = AppHelpers.getGameMap().map.values.single()
        // The archive is extracted under AlriRa/games on external storage, and its files, such as
        // rpg_core.js, end up in the saved game's folder.
        assertEquals(File(storage, "AlriRa/games").absolutePath, File(game.folder).parent)
        assertTrue(File(game.folder, "www/js/rpg_core.js").exists())
    }
}
