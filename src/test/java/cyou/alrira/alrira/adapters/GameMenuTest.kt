/*
 * Exercises the actions of a game's menu over a library built in @Before: a folder, an rpgmmv game
 * whose folder is a real temporary directory with an exe, an icon and a plugins.js, and a Ren'Py
 * game inside the folder. Each test starts MainActivity, finds a library row by its title, opens
 * its menu dialog and clicks a menu row chosen by a string resource id. It then follows whatever
 * that action opens, such as a chooser, an option dialog, another activity or a pinned shortcut,
 * and checks both the saved game map or files and what the screen shows. Waits on background work
 * go through idleUntil.
 */
package cyou.alrira.alrira.adapters

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.FileManagerActivity
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.activities.PluginEditorActivity
import cyou.alrira.alrira.activities.ShortcutActivity
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.chooserRow
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.texts
import cyou.alrira.alrira.recycler
import cyou.alrira.alrira.utilities.RGA
import cyou.alrira.commons.joipad.KeyDownListener
import cyou.alrira.commons.joipad.KeyUpListener
import cyou.alrira.commons.models.Game
import cyou.joiplay.joipad.JoiPad
import cyou.alrira.commons.models.Settings
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File

/** The per-game menu, reached as a user does: the library, a row's menu button, a row of the menu. */
@RunWith(RobolectricTestRunner::class)
class GameMenuTest {
    /**
     * TemporaryFolder gives each test a fresh directory, so changes to files in one test, such as
     * a patch or a deleted plugins.js, never reach another.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var mvFolder: File

    @Before
    fun library() {
        startProviders()
        mvFolder = tmp.newFolder("heroes")
        File(mvFolder, "Game.exe").writeText("exe")
        File(mvFolder, "icon.png").writeBytes(byteArrayOf(1, 2, 3))
        File(mvFolder, "www/js").mkdirs()
        // plugins.js assigns a one-element JSON array, so the plugin editor test expects exactly
        // one listed plugin.
        File(mvFolder, "www/js/plugins.js").writeText(
            "// Generated\nvar \$plugins =\n[{\"name\":\"Core\",\"status\":true,\"description\":\"Base\",\"parameters\":{}}];\n"
        )
        val map = AppHelpers.getGameMap()
        map.map["f1"] = Game("Visual novels", "f1", "", type = "folder", isFolder = true)
        // Heroes uses the temporary folder as its folder, and its icon is named as icon.png,
        // relative to that folder.
        map.map["m1"] = Game("Heroes", "m1", mvFolder.absolutePath, "Game.exe", "icon.png", version = "2.0", type = "rpgmmv")
        map.map["b2"] = Game("Novel", "b2", "/sdcard/games/novel", "Novel.exe", type = "renpy", parentGame = "f1")
        map.save()
    }

    /**
     * Drains only tasks already due on the main looper and does not move the clock; waits on
     * background work use idleUntil instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Measures and lays out the list at 1080 by 1920 on every call, so rows added since the last
     * call have view holders before they are read.
     */
    private fun list(activity: MainActivity): RecyclerView {
        val list = (activity.supportFragmentManager.getCurrentFragment() as LauncherFragment).gListView
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /**
     * Throws if no row has the title, or if any position has no view holder after layout.
     */
    private fun row(list: RecyclerView, title: String): View = (0 until list.adapter!!.itemCount)
        .map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        .first { it.findViewById<MaterialTextView>(R.id.itemTitle).text.toString() == title }

    /** Opens the menu of the library row [title] and clicks the menu row whose title is [menuRow]. */
    private fun clickMenuRow(activity: MainActivity, title: String, menuRow: Int) {
        row(list(activity), title).findViewById<View>(R.id.itemMenu).performClick()
        idle()
        // The menu is the newest dialog; laying it out 4000 pixels tall gives every menu row a
        // holder, so the text search can reach rows far down the list.
        val menu = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        menu.measure(0, 0)
        menu.layout(0, 0, 1080, 4000)
        // menuRow is a string resource id, resolved here to the text the menu shows, so rows are
        // matched by text and not by position.
        val text = activity.getString(menuRow)
        (0 until menu.adapter!!.itemCount).map { menu.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<MaterialTextView>(R.id.item_game_menu_title).text.toString() == text }
            .performClick()
        idle()
    }

    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<MaterialTextView>(R.id.itemTitle).text.toString()
    }

    @Test
    fun removeFromFolderMovesTheGameToTheTopLevel() {
        val activity = start()
        row(list(activity), "Visual novels").performClick()
        idle()
        // Opening the folder first puts Novel in the list, because it sits in f1 and is not shown
        // at the top level.
        clickMenuRow(activity, "Novel", 2131886387)

        assertTrue(GameMapLoader.load().map["b2"]!!.parentGame.isNullOrBlank())
        assertTrue("Novel" in titles(list(activity)))
    }

    @Test
    fun deleteOnAFolderRemovesItAndItsGamesGoBackToTheTopLevel() {
        val activity = start()
        // The delete action asks first; the next line confirms on that dialog's positive button.
        clickMenuRow(activity, "Visual novels", 2131886282)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        idle()

        val map = GameMapLoader.load().map
        assertTrue("f1" !in map)
        // Deleting the folder keeps its games but clears their parent, so Novel joins Heroes at
        // the top level.
        assertTrue(map["b2"]!!.parentGame.isNullOrBlank())
        assertEquals(listOf("Heroes", "Novel"), titles(list(activity)).sorted())
    }

    @Test
    fun exportWritesAnRgaThatReadsBack() {
        // The app holds storage access before the library is usable; the chooser checks it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // A game without an icon exports as well
        AppHelpers.getGameMap().apply { map["m1"] = map["m1"]!!.copy(icon = null) }.save()
        val activity = start()
        // Made before start so that the chooser lists it.
        val target = File(activity.getExternalFilesDir(null), "exports").apply { mkdirs() }
        clickMenuRow(activity, "Heroes", 2131886611)

        // The chooser opens on the app's external files folder; tapping "exports" picks it
        val chooser = ShadowDialog.getLatestDialog() as MaterialDialog
        chooserRow(chooser, "exports").performClick()
        idle()
        chooser.getActionButton(WhichButton.POSITIVE).performClick()

        val rga = File(target, "m1.rga")
        val exported = activity.getString(R.string.exported)
        // The wait needs a dialog newer than the chooser, shown and carrying the exported message,
        // and the .rga present on disk, before the file is read back.
        idleUntil {
            val latest = ShadowDialog.getLatestDialog()
            latest != chooser && latest.isShowing && rga.exists() &&
                latest.findViewById<TextView>(R.id.md_text_message)?.text?.toString() == exported
        }
        // Reading the archive back through RGA checks the game data stored in it, not only that a
        // file exists.
        val game = runBlocking { RGA.getGameAsync(ZipFile(rga)) }!!
        assertEquals("Heroes", game.title)
        assertEquals("m1", game.id)
        assertEquals("rpgmmv", game.type)
    }

    @Test
    fun patchUnpacksTheChosenRgaAndTakesItsTitleAndVersion() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = start()
        val rga = File(activity.getExternalFilesDir(null), "heroes-fix.rga")
        // The .rga is a zip of a game.cfg with key=value lines plus one extra file; the assertions
        // below expect www/js/fix.js copied into the game folder and the title and version taken
        // from game.cfg.
        ZipFile(rga).use { zip ->
            zip.addStream(ByteArrayInputStream("title=Heroes Fixed\nid=m1\nversion=2.1\ntype=rpgmmv".toByteArray()),
                ZipParameters().apply { fileNameInZip = "game.cfg" })
            zip.addStream(ByteArrayInputStream("fix".toByteArray()), ZipParameters().apply { fileNameInZip = "www/js/fix.js" })
        }
        clickMenuRow(activity, "Heroes", 2131886381)

        // The chooser opens on the app's external files folder; tapping the .rga picks it
        val chooser = ShadowDialog.getLatestDialog() as MaterialDialog
        chooserRow(chooser, rga.name).performClick()
        idle()
        chooser.getActionButton(WhichButton.POSITIVE).performClick()

        val completed = activity.getString(R.string.patch_completed)
        idleUntil {
            val latest = ShadowDialog.getLatestDialog()
            latest.isShowing && latest.findViewById<TextView>(R.id.md_text_message)?.text?.toString() == completed
        }
        assertEquals("fix", File(mvFolder, "www/js/fix.js").readText())
        val patched = GameMapLoader.load().map["m1"]!!
        assertEquals("Heroes Fixed", patched.title)
        assertEquals("2.1", patched.version)
        // The list shows the new title without a restart.
        assertTrue("Heroes Fixed" in titles(list(activity)))
    }

    @Test
    fun renPyStartWithXdeOrXunCopiesTheScriptIntoTheGameThenStartsTheRuntime() {
        // newFolder("novel", "game") creates novel/game and returns the inner folder; parentFile
        // is the game's root, so game/ already exists when the script is copied.
        val novel = tmp.newFolder("novel", "game").parentFile!!
        AppHelpers.getGameMap().apply { map["r1"] = Game("Story", "r1", novel.absolutePath, "Story.exe", type = "renpy") }.save()
        val activity = start()

        // Each pair is a menu row's string resource id and the script file that row writes into
        // game/; both rows end by starting the Ren'Py runtime action.
        for ((row, script) in listOf(2131886273 to "xde.rpy", 2131886780 to "xun.rpy")) {
            clickMenuRow(activity, "Story", row)
            // Only the start of the file is checked, which must be a comment line naming the
            // script.
            assertTrue(File(novel, "game/$script").readText().startsWith("# $script"))
            // nextStartedActivity removes the intent it returns, so the second pass sees only the
            // start caused by its own click.
            assertEquals("cyou.alrira.runtime.renpy.run", shadowOf(activity).nextStartedActivity.action)
        }
    }

    @Test
    fun pluginEditorStartsWithTheGameFolderAndListsThePlugins() {
        val activity = start()
        // The menu row only starts the editor by intent; the test builds the editor from that
        // intent itself, since Robolectric does not start activities on its own.
        clickMenuRow(activity, "Heroes", 2131886315)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PluginEditorActivity::class.java.name, intent.component!!.className)
        assertEquals(mvFolder.absolutePath, intent.getStringExtra("gameFolder"))

        val editor = Robolectric.buildActivity(PluginEditorActivity::class.java, intent).setup().get()
        val plugins = editor.findViewById<RecyclerView>(R.id.plugin_list_view)
        // The adapter appears only after plugins.js has been read, so the test waits for it before
        // counting the one plugin.
        idleUntil { plugins.adapter != null }
        assertEquals(1, plugins.adapter!!.itemCount)
    }

    @Test
    fun pluginEditorSavesNothingOverAPluginsFileItCouldNotRead() {
        // This plugins.js lacks the status, description and parameters fields of the @Before
        // version, which leaves the editor unable to read it.
        val pluginsJs = File(mvFolder, "www/js/plugins.js").apply { writeText("var \$plugins = [{\"name\":\"Core\"}];\n") }
        val before = pluginsJs.readText()
        val activity = start()
        clickMenuRow(activity, "Heroes", 2131886315)
        val editor = Robolectric.buildActivity(PluginEditorActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val error = editor.getString(R.string.could_not_read_the_folder)
        val errorShown = { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.md_text_message)?.text?.toString() == error }
        // Either outcome ends the wait, the list loaded or the error dialog shown, so the save is
        // tried in both cases.
        idleUntil { editor.findViewById<RecyclerView>(R.id.plugin_list_view).adapter != null || errorShown() }

        editor.findViewById<View>(R.id.save_button).performClick()
        // After the save click the wait ends on the error or on any change to the file; the
        // assertion then requires that the file stayed as it was.
        idleUntil { errorShown() || pluginsJs.readText() != before }
        assertEquals(before, pluginsJs.readText())
    }

    @Test
    fun addShortcutPinsAShortcutThatStartsTheGame() {
        val activity = start()
        // The pin may arrive after the click returns, hence the wait for the shortcut manager to
        // report it.
        clickMenuRow(activity, "Heroes", 2131886393)
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)
        idleUntil { shortcuts.pinnedShortcuts.isNotEmpty() }

        // the home screen starts the shortcut's intent: it resolves to an activity of the app, which starts the game
        val intent = shortcuts.pinnedShortcuts.single().intent!!
        assertNotNull(activity.packageManager.resolveActivity(intent, 0))
        val shortcut = Robolectric.buildActivity(ShortcutActivity::class.java, intent).setup().get()
        // ShortcutActivity starts the game after setup, so the test waits for a started intent
        // before reading it, and by then the activity is finishing.
        idleUntil { shadowOf(shortcut).peekNextStartedActivity() != null }
        assertEquals("m1", launchedGame(shortcut).id)
        assertTrue(shortcut.isFinishing)
    }

    /** The game that the launch intent of the latest started activity carries. */
    private fun launchedGame(activity: Activity): Game {
        // Each call consumes one started intent; the action check ties the decoded game to the
        // rpgmmv runtime.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("cyou.alrira.runtime.rpgmmv.run", intent.action)
        return Json.decodeFromString(Game.serializer(), intent.getStringExtra("game")!!)
    }

    @Test
    fun optionsSwitchAndWindowSizeAreSavedAndTheLaunchCarriesThem() {
        // The options row is reached only while this flag is on; it is set back to off after OK so
        // later tests see the default.
        AlriRa.extraMenuEnabled = true
        val activity = start()
        clickMenuRow(activity, "Heroes", 2131886760)

        // Essentials input is off by default; its switch turns it on, OK saves
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The option dialog's custom view is a ViewGroup of option rows, each holding a title and
        // its control, so option() finds a row by its title text.
        val rows = dialog.getCustomView() as ViewGroup
        val option = { title: Int ->
            (0 until rows.childCount).map { rows.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.option_title).text.toString() == activity.getString(title) }
        }
        option(R.string.settings_hotspot).findViewById<SwitchMaterial>(R.id.option_switch).performClick()
        // The window size row's button offers the sizes; 800x600 is picked
        option(R.string.settings_window_size).findViewById<View>(R.id.option_button).performClick()
        idle()
        // The size list is a newer dialog over the options dialog, which is still held in dialog
        // for the OK click below.
        val sizes = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        sizes.measure(0, 0)
        sizes.layout(0, 0, 1080, 4000)
        (0 until sizes.adapter!!.itemCount).map { sizes.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { texts(it).contains("800x600") }.performClick()
        idle()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        AlriRa.extraMenuEnabled = false

        // Settings load per game; the switch is stored under the pokeinput key of essentials, and
        // the size under windowSize in rpg.
        val saved = SettingsFactory.load(GameMapLoader.load().map["m1"])!!
        assertEquals(true, saved.essentials["pokeinput"]!!.booleanValue)
        assertEquals("800x600", saved.rpg["windowSize"]!!.stringValue)
        // Tapping the row launches the game; the launch intent carries the post-load script list
        // and the settings as JSON, and both must show what was saved.
        row(list(activity), "Heroes").performClick()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertTrue("pokeinput.rb" in intent.getStringArrayListExtra("postloadScripts")!!)
        assertEquals("800x600", Json.decodeFromString(Settings.serializer(), intent.getStringExtra("settings")!!).rpg["windowSize"]!!.stringValue)
    }

    @Test
    fun filesListsTheGameFolderOpensASubFolderCopiesADocumentInAndDeletesAFile() {
        val activity = start()
        clickMenuRow(activity, "Heroes", 2131886379)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(mvFolder.absolutePath, intent.getStringExtra("gameFolder"))

        val manager = Robolectric.buildActivity(FileManagerActivity::class.java, intent).setup().get()
        val files = manager.findViewById<RecyclerView>(R.id.file_list)
        // Lays the list out on each call so holders exist, then reads each row's header text;
        // idleUntil runs it again each round while the listing updates.
        val names = {
            files.measure(0, 0)
            files.layout(0, 0, 1080, 1920)
            (0 until files.adapter!!.itemCount).map {
                files.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.simple_item_header_text).text.toString()
            }
        }
        // Looks the row up by name at call time, since positions change as files are added or
        // removed; a missing name gives index -1, and the holder lookup then throws on the null.
        val entry = { name: String ->
            val at = names().indexOf(name)
            files.findViewHolderForAdapterPosition(at)!!.itemView
        }
        // Folders first, then files
        idleUntil { names() == listOf("www", "Game.exe", "icon.png") }
        // Clicking a folder row opens it in the same list, which then shows only that folder's
        // contents.
        entry("www").performClick()
        idleUntil { names() == listOf("js") }
        entry("js").performClick()
        idleUntil { names() == listOf("plugins.js") }

        // The toolbar's item picks a document (here one that the app's file provider serves),
        // which is copied into the listed folder
        val picked = File(Environment.getExternalStorageDirectory(), "notes.txt").apply { writeText("notes") }
        manager.findViewById<Toolbar>(R.id.toolbar_file_manager).menu.performIdentifierAction(R.id.file_manager_add, 0)
        // The add item starts a picker for a result; the test answers it with a FileProvider
        // content uri, and the manager copies that document into the open js folder.
        val pick = shadowOf(manager).nextStartedActivityForResult
        val document = FileProvider.getUriForFile(manager, "cyou.alrira.alrira.provider", picked)
        shadowOf(manager).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(document))
        idleUntil { names() == listOf("notes.txt", "plugins.js") }
        assertEquals("notes", File(mvFolder, "www/js/notes.txt").readText())

        // A long press offers the file menu; delete removes the file and the list shows it gone
        entry("plugins.js").performLongClick()
        idle()
        val menu = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        menu.measure(0, 0)
        menu.layout(0, 0, 1080, 1920)
        (0 until menu.adapter!!.itemCount).map { menu.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { texts(it).contains(manager.getString(R.string.delete)) }.performClick()
        idleUntil { names() == listOf("notes.txt") }
        assertTrue(!File(mvFolder, "www/js/plugins.js").exists())

        // Back goes up one folder
        manager.onBackPressed()
        // From js, back shows the contents of www, which is js alone.
        idleUntil { names() == listOf("js") }
    }

    @Test
    fun changeFolderMovesTheGameAndItsRowStillLaunchesIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // Made before start so that the chooser lists it.
        val moved = File(Environment.getExternalStorageDirectory(), "moved").apply { mkdirs() }
        val activity = start()
        clickMenuRow(activity, "Heroes", 2131886265)

        // The chooser opens on the storage root; tapping "moved" picks it
        val chooser = ShadowDialog.getLatestDialog() as MaterialDialog
        chooserRow(chooser, "moved").performClick()
        idle()
        chooser.getActionButton(WhichButton.POSITIVE).performClick()
        idle()

        // The saved map points at the new folder, and launching from the row uses it too, so the
        // move reaches both the stored game and the started runtime.
        assertEquals(moved.absolutePath, GameMapLoader.load().map["m1"]!!.folder)
        row(list(activity), "Heroes").performClick()
        idle()
        assertEquals(moved.absolutePath, launchedGame(activity).folder)
    }

    @Test
    fun keyMappingSavesAPickIntoKeymapJson() {
        // A controller's A button, saved before as Enter
        val keymap = File(Environment.getExternalStorageDirectory(), "AlriRa/games/m1/keymap.json")
        // The keymap sits in the m1 folder under games on external storage; each entry maps a
        // device's button to a keycode and names the device it applies to.
        keymap.parentFile!!.mkdirs()
        keymap.writeText("""[{"button": ${KeyEvent.KEYCODE_BUTTON_A}, "keycode": ${KeyEvent.KEYCODE_ENTER}, "device": "Pad"}]""")
        val activity = start()
        clickMenuRow(activity, "Heroes", 2131886391)

        // Tapping the binding offers the keys; Escape is picked, OK saves
        val editor = ShadowDialog.getLatestDialog() as MaterialDialog
        val bindings = editor.getRecyclerView()
        bindings.measure(0, 0)
        bindings.layout(0, 0, 1080, 1920)
        // The single binding read from keymap.json is at position 0; clicking it opens the key
        // list as a newer dialog.
        bindings.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val keys = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // A 4000-pixel layout reaches rows far down the key list, and mapNotNull skips any row
        // still without a holder instead of failing.
        keys.measure(0, 0)
        keys.layout(0, 0, 1080, 4000)
        (0 until keys.adapter!!.itemCount).mapNotNull { keys.findViewHolderForAdapterPosition(it)?.itemView }
            .first { texts(it).contains("ESCAPE") }.performClick()
        idle()
        editor.getActionButton(WhichButton.POSITIVE).performClick()

        // The file is written off the main thread, so the wait polls it until entry 0 holds
        // Escape's keycode; a read of a half-written file counts as not yet.
        idleUntil { JSONArray(keymap.readText()).getJSONObject(0).getInt("keycode") == KeyEvent.KEYCODE_ESCAPE }

        // A player's pad for the game reads the pick back (ReloadGamepadConfig): the controller's A sends Escape
        val pad = JoiPad(GameMapLoader.load().map["m1"]!!)
        val sent = ArrayList<String>()
        pad.keyDownListener = object : KeyDownListener { override fun onKeyDown(keyCode: Int) { sent += "down $keyCode" } }
        pad.keyUpListener = object : KeyUpListener { override fun onKeyUp(keyCode: Int) { sent += "up $keyCode" } }
        // The wait below lets the pad finish loading its layout for the game before any key is
        // sent.
        pad.attach(activity, activity.findViewById(android.R.id.content))
        idleUntil { pad.view!!.keyboardLayout.isNotEmpty() }
        // The device name Pad matches the device field of the keymap entry, so the A button is
        // remapped for this device.
        val controller = InputDevice.Builder().setName("Pad").build()
        fun press(action: Int) = KeyEvent(action, KeyEvent.KEYCODE_BUTTON_A).also { shadowOf(it).setDevice(controller) }
        // A true result means the pad took the event and sent the mapped key to its listeners.
        assertTrue(pad.handleKeyEvent(press(KeyEvent.ACTION_DOWN)))
        assertTrue(pad.handleKeyEvent(press(KeyEvent.ACTION_UP)))
        assertEquals(listOf("down ${KeyEvent.KEYCODE_ESCAPE}", "up ${KeyEvent.KEYCODE_ESCAPE}"), sent)
        // The same button on a device the keymap doesn't name goes on to the game unchanged
        assertFalse(pad.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))
    }

    @Test
    fun keyMappingSaysSoWhenKeymapJsonCannotBeWritten() {
        // A folder at the keymap.json path leaves no file to write, which drives the save into its
        // error path.
        File(Environment.getExternalStorageDirectory(), "AlriRa/games/m1/keymap.json").mkdirs()
        val activity = start()
        clickMenuRow(activity, "Heroes", 2131886391)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()

        // The failure appears as a toast with exactly this English text.
        idleUntil { ShadowToast.getTextOfLatestToast() == "The key mapping could not be saved." }
    }

    @Test
    fun libraryRowShowsTheIconNamedRelativeToTheGameFolder() {
        // Heroes names "icon.png" in its folder: a 5 x 3 image
        Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, File(mvFolder, "icon.png").outputStream())
        // The bitmap's size in the row identifies it as this file.
        val activity = start()
        val icon = row(list(activity), "Heroes").findViewById<ImageView>(R.id.itemImage)
        idleUntil {
            // list() is called each round so the list is laid out again and the row can bind the
            // icon once loading ends.
            list(activity)
            (icon.drawable as? BitmapDrawable)?.bitmap?.let { it.width == 5 && it.height == 3 } == true
        }
    }
}
