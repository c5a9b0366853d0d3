/*
 * Drives the launcher's library list in a Robolectric-built MainActivity over five saved games,
 * checking the sort dialog's engine filter, its misspelt, repeated-word and empty searches, a
 * descending title order that must survive an activity restart, and the row menu's delete dialog.
 * library() saves the game map before any activity exists. start() builds and resumes the
 * activity, then drains the main looper. titles() and pick() lay out a RecyclerView so every row
 * has a view holder before it is read or clicked. sortDialog() and search() reach the sort dialog
 * through its menu item, then take it as the latest dialog shown.
 */
package cyou.alrira.alrira.fragments

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.texts
import cyou.alrira.commons.models.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The library of five games of three engines: the toolbar's sort dialog and a row's delete dialog. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so each test's game
     * folder starts fresh.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Folder of game a2 ("Crystal Saga"), the only game whose files exist on disk; the delete test
     * waits for it to disappear.
     */
    private lateinit var crystal: File

    @Before
    fun library() {
        // Providers start before AppHelpers.getGameMap() is used, so the map the activity later
        // reads is the one filled here.
        startProviders()
        // The folder holds a two-byte Game.exe, so it is not empty; the other four games point at
        // /sdcard paths that are never created.
        crystal = tmp.newFolder("crystal").apply { File(this, "Game.exe").writeText("MZ") }
        val map = AppHelpers.getGameMap()
        // Types are split two rpgmmv, two renpy and one html, so a single-engine filter keeps two
        // of the five rows.
        map.map["a1"] = Game("Heroes of Light", "a1", "/sdcard/games/heroes", "Game.exe", type = "rpgmmv")
        map.map["a2"] = Game("Crystal Saga", "a2", crystal.absolutePath, "Game.exe", type = "rpgmmv")
        map.map["b1"] = Game("Summer Memories", "b1", "/sdcard/games/summer", "Summer.exe", type = "renpy")
        map.map["b2"] = Game("Autumn Letters", "b2", "/sdcard/games/autumn", "Autumn.exe", type = "renpy")
        map.map["c1"] = Game("Castle Escape", "c1", "/sdcard/games/castle", "index.html", type = "html")
        // The map is persisted before start() builds the activity, which loads it during setup.
        map.save()
    }

    /**
     * Runs every task queued on the main looper, so posted list updates and dialog shows have
     * happened before a test reads them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() creates, starts and resumes the activity; the idle() afterwards lets list loading
     * that was posted during setup finish.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun titles(activity: MainActivity): List<String> {
        val list = (activity.supportFragmentManager.getCurrentFragment() as LauncherFragment).gListView
        // Without a measure and layout the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null. A height of 4000 leaves room for all five
        // rows at once.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        // Titles come back in adapter order, which is the order the list shows, so callers can
        // assert on sorting.
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<MaterialTextView>(R.id.itemTitle).text.toString()
        }
    }

    /** Clicks the row showing text in the list of the dialog that shows last. */
    private fun pick(text: String) {
        // The dialog's list needs the same forced layout as titles() before its rows can be found
        // by position.
        val rows = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 4000)
        (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { text in texts(it) }.performClick()
        idle()
    }

    /** Opens the toolbar's sort dialog and gives its view. */
    private fun sortDialog(activity: MainActivity): View {
        // The menu item is built directly from R.id.sort and passed to onOptionsItemSelected, so
        // no toolbar menu has to be inflated.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.sort))
        idle()
        return (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
    }

    private fun search(activity: MainActivity, text: String) {
        val dialog = sortDialog(activity)
        // editText!! fails at once if the search layout has no edit text.
        dialog.findViewById<TextInputLayout>(R.id.txtSearch).editText!!.setText(text)
        // The search button is pressed here rather than confirm_btn, so only the search path runs.
        dialog.findViewById<View>(R.id.search_btn).performClick()
        idle()
    }

    @Test
    fun engineFilterKeepsOneEnginesGames() {
        val activity = start().get()
        val dialog = sortDialog(activity)
        // filter_type opens its own list dialog; after the pick, the field's text must show the
        // choice before confirm applies it.
        dialog.findViewById<View>(R.id.filter_type).performClick()
        idle()
        pick("Ren'Py")
        assertEquals("Ren'Py", dialog.findViewById<TextView>(R.id.filter_type).text.toString())
        dialog.findViewById<View>(R.id.confirm_btn).performClick()
        idle()

        // sorted() drops the list's own order, so only which titles remain is checked: the two
        // renpy games.
        assertEquals(listOf("Autumn Letters", "Summer Memories"), titles(activity).sorted())
    }

    @Test
    fun aMisspeltTitleIsFoundFirstAndAnEmptySearchShowsTheWholeLibrary() {
        val activity = start().get()
        // Two letters are missing from the query, yet the intended title must rank first. The
        // empty search that follows must bring back all five rows rather than match none.
        search(activity, "Sumer Memoris")
        assertEquals("Summer Memories", titles(activity).first())

        search(activity, "")
        assertEquals(5, titles(activity).size)
    }

    @Test
    fun aSearchRepeatingAWordStillFindsTheGame() {
        val activity = start().get()
        // The query repeats one word of one title; exactly that one game must remain.
        search(activity, "Memories Memories")
        assertEquals(listOf("Summer Memories"), titles(activity))
    }

    @Test
    fun titleDescendingOrdersTheRowsAndStaysAfterARestart() {
        val controller = start()
        val dialog = sortDialog(controller.get())
        dialog.findViewById<View>(R.id.sort_type).performClick()
        idle()
        pick("Title (Z to A)")
        dialog.findViewById<View>(R.id.confirm_btn).performClick()
        idle()
        // These are the five titles in reverse alphabetical order: S, H, Cr, Ca, A.
        val descending = listOf("Summer Memories", "Heroes of Light", "Crystal Saga", "Castle Escape", "Autumn Letters")
        assertEquals(descending, titles(controller.get()))

        // The first activity is destroyed and a fresh one is started, so the order must come from
        // saved settings rather than fragment state.
        controller.pause().stop().destroy()
        assertEquals(descending, titles(start().get()))
    }

    @Test
    fun deleteDialogCancelKeepsTheGameAndItsBoxDeletesTheFolderToo() {
        val activity = start().get()
        // Opens a2's delete dialog from its row menu. titles() is called only for its layout, so
        // the row holders exist. The menu entry is matched by the text that getString returns for
        // the numeric resource id.
        val deleteDialog = {
            val list = (activity.supportFragmentManager.getCurrentFragment() as LauncherFragment).gListView
            titles(activity)
            (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { "Crystal Saga" in texts(it) }.findViewById<View>(R.id.itemMenu).performClick()
            idle()
            pick(activity.getString(2131886282))
            ShadowDialog.getLatestDialog() as MaterialDialog
        }

        // Cancelling must leave a2 in the saved map.
        deleteDialog().getActionButton(WhichButton.NEGATIVE).performClick()
        idle()
        assertTrue("a2" in GameMapLoader.load().map)

        val dialog = deleteDialog()
        // Ticking the checkbox before confirming also asks for the folder's removal. idleUntil
        // waits for that before the map and list are checked.
        dialog.getCheckBoxPrompt().performClick()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { !crystal.exists() }
        assertFalse("a2" in GameMapLoader.load().map)
        assertFalse("Crystal Saga" in titles(activity))
    }
}
