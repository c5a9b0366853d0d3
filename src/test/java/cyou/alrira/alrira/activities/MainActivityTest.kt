/*
 * Drives the main activity over a small saved library that @Before writes after startProviders: a
 * folder, a top-level game and a game inside that folder. start() builds the activity through
 * setup and drains the main looper so the library fragment has bound its list. titles() lays the
 * list out at a fixed size so each row gets a view holder before its title is read. The tests
 * cover opening a folder, keeping the layout chosen in the menu, backup and restore through the
 * menu's dialogs and choosers, and the lock screen when its setting is on.
 */
package cyou.alrira.alrira.activities

import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.chooserRow
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.fragments.LockScreenFragment
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.views.GridListManager
import cyou.alrira.commons.models.getStringSetting
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.PrimitiveData
import com.google.android.material.textview.MaterialTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun library() {
        startProviders()
        val map = AppHelpers.getGameMap()
        map.map["f1"] = Game("Visual novels", "f1", "", type = "folder", isFolder = true)
        map.map["a1"] = Game("Quest", "a1", "/sdcard/games/quest", "Game.exe", version = "1.0", type = "rpgmxp")
        // Novel names f1 as its parent, so the top level lists only the folder and Quest, and
        // Novel appears once the folder is opened.
        map.map["b2"] = Game("Novel", "b2", "/sdcard/games/novel", "Novel.exe", type = "renpy", parentGame = "f1")
        map.save()
    }

    private fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun launcher(activity: MainActivity) = activity.supportFragmentManager.getCurrentFragment() as LauncherFragment

    private fun titles(list: RecyclerView): List<String> {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // Relies on every row fitting in the 1920-pixel layout, since
        // findViewHolderForAdapterPosition returns null for a position that has no bound holder.
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<MaterialTextView>(R.id.itemTitle).text.toString()
        }
    }

    @Test
    fun libraryShowsTheTopLevelAndAFolderOpensOnItsGames() {
        val activity = start().get()
        assertEquals("AlriRa", activity.supportActionBar!!.title)
        val list = launcher(activity).gListView
        assertEquals(listOf("Visual novels", "Quest"), titles(list))

        // Position 0 is the folder, as the assertion above shows.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Novel"), titles(list))
    }

    @Test
    fun layoutChosenInTheMenuSurvivesARestart() {
        val controller = start()
        // The grid manager is the default before any layout is chosen in the menu.
        assertTrue(launcher(controller.get()).gListView.layoutManager is GridListManager)

        controller.get().onOptionsItemSelected(RoboMenuItem(R.id.libraryList))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(launcher(controller.get()).gListView.layoutManager !is GridListManager)
        // the choice is saved on an IO coroutine
        idleUntil { getStringSetting(SettingsFactory.load().app, "layoutMode", "") == LauncherFragment.LayoutMode.List.name }

        // A full teardown and a new activity mean the layout has to come back from the saved
        // settings rather than from the old fragment.
        controller.pause().stop().destroy()
        val restarted = start().get()
        val manager = launcher(restarted).gListView.layoutManager
        assertTrue(manager is LinearLayoutManager && manager !is GridListManager)
    }

    /**
     * Each step reads the newest dialog afresh, because any click may have opened a new one.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun text(dialog: MaterialDialog, id: Int) = dialog.findViewById<TextView>(id)?.text?.toString()

    /** Idles until the dialog showing message is up (the jobs post theirs from an IO coroutine). */
    private fun awaitMessage(message: String): MaterialDialog {
        // latest() is read again on every round, since the message dialog may replace whichever
        // dialog was showing when the wait began.
        idleUntil { latest().isShowing && text(latest(), R.id.md_text_message) == message }
        return latest()
    }

    @Test
    fun backupAndRestoreFromTheMenuBringBackTheLibrary() {
        // The app holds storage access before the library is usable; the choosers check it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val controller = start()
        val activity = controller.get()
        val folder = File(activity.getExternalFilesDir(null), "backups").apply { mkdirs() }

        activity.onOptionsItemSelected(RoboMenuItem(R.id.export))
        latest().getActionButton(WhichButton.POSITIVE).performClick() // Back up
        val folderChooser = latest() // its title turns into the folder's name
        assertEquals(activity.getString(R.string.backup_choose_folder), text(folderChooser, R.id.md_text_message))
        // chooserRow waits until the chooser has listed the folder, and the idle after the click
        // lets the chooser take the pick before the positive button confirms it.
        chooserRow(folderChooser, "backups").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        folderChooser.getActionButton(WhichButton.POSITIVE).performClick()
        val backup = File(folder, "AlriRa-backup.zip")
        // The backup's closing dialog shows the written file's full path as its message, which is
        // how the wait knows the zip is finished.
        assertEquals(activity.getString(R.string.backup_title), text(awaitMessage(backup.absolutePath), R.id.md_text_title))

        // The library changes after the backup: the restore brings "Quest" back
        AppHelpers.getGameMap().apply { map.remove("a1") }.save()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.export))
        latest().getActionButton(WhichButton.NEGATIVE).performClick() // Restore
        val fileChooser = latest()
        // The folder row is opened first, and then the zip inside it is picked.
        chooserRow(fileChooser, "backups").performClick()
        chooserRow(fileChooser, backup.name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fileChooser.getActionButton(WhichButton.POSITIVE).performClick()
        val done = awaitMessage(activity.getString(R.string.restore_done))
        assertEquals(activity.getString(R.string.restore), text(done, R.id.md_text_title))
        assertEquals(activity.getString(R.string.restore_restart), done.getActionButton(WhichButton.POSITIVE).text.toString())
        // The restore has already rewritten the saved map before the restart button is pressed.
        assertTrue("a1" in GameMapLoader.load().map)

        // After the restart button, the list reached through the same controller shows Quest at
        // the top level again.
        done.getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Visual novels", "Quest"), titles(launcher(controller.get()).gListView))
    }

    @Test
    fun withTheLockOnTheStartShowsTheLockScreen() {
        // The lock setting is saved before start, so the first fragment the activity shows is the
        // lock screen and lockedMode is set.
        val settings = AppHelpers.getSettings()
        settings.app["lockscreen"] = PrimitiveData(null, null, true)
        SettingsFactory.save(settings, null)

        val activity = start().get()
        assertTrue(activity.supportFragmentManager.getCurrentFragment() is LockScreenFragment)
        assertTrue(activity.lockedMode)
    }
}
