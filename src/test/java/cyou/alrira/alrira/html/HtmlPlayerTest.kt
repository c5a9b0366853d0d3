/*
 * Starts games by tapping their library rows in MainActivity and follows the resulting intents
 * into HTMLActivity and TyranoActivity. It checks launch actions, play counts, error dialogs and
 * the plugin message, the touch pad, the page the Tyrano player builds, and the NWJSApi bridge and
 * request interception that serve a game's files. library() writes a small rpgmmv game under www
 * and a Tyrano folder, leaves one game's folder missing and two others empty, and saves the map.
 * tap() returns the activity and its next started intent. play() builds the player from that
 * intent and waits for caching to end, and load() asks the player's WebViewClient for a URL as the
 * page would.
 */
package cyou.alrira.alrira.html

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.startProviders
import cyou.alrira.commons.models.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
import java.io.File

/** Games started from the library as a user does, their row tapped: an RPG Maker MV game in the HTML player, a TyranoBuilder game in the Tyrano player. */
@RunWith(RobolectricTestRunner::class)
class HtmlPlayerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * The web root inside the rpgmmv game's folder; bridge saves and served files are checked
     * relative to it.
     */
    private lateinit var www: File

    @Before
    fun library() {
        startProviders()
        val folder = tmp.newFolder("heroes")
        www = File(folder, "www")
        File(www, "data").mkdirs()
        // The page names js/main.js, which is never written; only plugins.js exists in js.
        File(www, "index.html").writeText("<html><body><script src=\"js/main.js\"></script></body></html>")
        File(www, "data/System.json").writeText("{\"gameTitle\":\"Heroes\"}")
        File(www, "js").mkdirs()
        // One enabled plugin named Core, in the var $plugins = [...] form; the \$ escapes Kotlin's
        // string template. A later test expects the player to insert JoiMV before it.
        File(www, "js/plugins.js").writeText("var \$plugins =\n[{\"name\":\"Core\",\"status\":true,\"description\":\"Base\",\"parameters\":{}}];\n")
        val map = AppHelpers.getGameMap()
        // The stored path is the folder that contains www, not www itself.
        map.map["m1"] = Game("Heroes", "m1", folder.absolutePath, "Game.exe", type = "rpgmmv")
        // The removed folder is never created, so this game has no files to open.
        map.map["g2"] = Game("Gone", "g2", File(tmp.root, "removed").absolutePath, "Game.exe", type = "rpgmmv")
        // The rpgmxp and unity folders exist but are empty.
        map.map["x3"] = Game("Quest", "x3", tmp.newFolder("quest").absolutePath, "Game.exe", type = "rpgmxp")
        map.map["u4"] = Game("Racer", "u4", tmp.newFolder("racer").absolutePath, "Racer.exe", type = "unity")
        val novel = tmp.newFolder("novel")
        File(novel, "tyrano").mkdirs()
        // Here </head> sits on a line of its own; another test rewrites the file so that it does
        // not.
        File(novel, "index.html").writeText("<html><head><title>Novel</title>\n</head>\n<body></body></html>\n")
        map.map["t5"] = Game("Novel", "t5", novel.absolutePath, "index.html", type = "tyrano")
        map.save()
    }

    /** Taps the library row [title] and returns what the launcher started. */
    private fun tap(title: String): Pair<MainActivity, Intent?> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The looper is drained so the list has its rows before the forced layout binds them.
        shadowOf(Looper.getMainLooper()).idle()
        val list = (activity.supportFragmentManager.getCurrentFragment() as LauncherFragment).gListView
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        row(list, title).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The intent is null when the tap showed a dialog instead of starting anything.
        return activity to shadowOf(activity).nextStartedActivity
    }

    private fun row(list: RecyclerView, title: String): View = (0 until list.adapter!!.itemCount)
        .map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        .first { it.findViewById<MaterialTextView>(R.id.itemTitle).text.toString() == title }

    /** The player that the launch intent opens, once it has cached the game's files and loaded its page. */
    private fun play(intent: Intent): WebView {
        val player = Robolectric.buildActivity(HTMLActivity::class.java, intent).setup().get()
        // The player first loads caching.html from its assets; the test waits until it has moved
        // on to the game page.
        idleUntil { shadowOf(player.webview).lastLoadedUrl != "file:///android_asset/caching.html" }
        return player.webview
    }

    /** The text that the player's web view client serves the game for [url]. */
    private fun load(webView: WebView, url: Uri): String {
        // A minimal GET request in which only the URL varies; every other member returns a fixed
        // default.
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // !! fails the test if the client intercepts nothing. The response body is read as text.
        return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!.data.reader().readText()
    }

    @Test
    fun tappingAnMvGameOpensThePlayerOnItsIndexPage() {
        val (activity, intent) = tap("Heroes")

        // The action carries the game's type, rpgmmv, and must resolve to HTMLActivity through the
        // package manager.
        assertEquals("cyou.alrira.runtime.rpgmmv.run", intent!!.action)
        assertEquals(HTMLActivity::class.java.name, activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // The play count is raised by the tap itself, before any player runs.
        assertEquals(1, GameMapLoader.load().map["m1"]!!.playCount)
        assertEquals("file://" + File(www, "index.html").absolutePath, shadowOf(play(intent)).lastLoadedUrl)
    }

    @Test
    fun aPadButtonsKeyReachesTheGameAndThePadsSoundAndCloseButtonsMuteAndCloseIt() {
        val player = Robolectric.buildActivity(HTMLActivity::class.java, tap("Heroes").second).setup().get()
        // The pad lays out its buttons asynchronously, so presses wait until the list is
        // non-empty.
        val pad = player.joiPad.view!!
        idleUntil { pad.buttons.isNotEmpty() }
        val keys = ArrayList<String>()
        // The game's web view as the pad's key listener reaches it, recording the key events it gets.
        player.webview = object : WebView(player) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean = keys.add("${event.action} ${event.keyCode}")
        }
        fun press(label: String) {
            // A label is searched in the custom buttons and in the first element of each
            // predefined pair.
            val button = (pad.buttons + pad.predefinedButtons.map { it.first }).first { it.label == label }
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // Each press is a down then an up at the button's centre, dispatched to webLay,
                // the layout under the pad.
                val event = MotionEvent.obtain(0, 0, action, button.centerX, button.centerY, 0)
                player.webLay.dispatchTouchEvent(event)
                event.recycle()
            }
        }

        press("A")
        assertEquals(listOf("${KeyEvent.ACTION_DOWN} ${KeyEvent.KEYCODE_A}", "${KeyEvent.ACTION_UP} ${KeyEvent.KEYCODE_A}"), keys)
        press(player.getString(R.string.joipad_sound))
        // Muting is checked through the script the player evaluates, which must set the master
        // volume to 0.0.
        assertTrue(shadowOf(player.webview).lastEvaluatedJavascript.contains("WebAudio.setMasterVolume(0.0)"))
        assertFalse(player.isFinishing)
        press(player.getString(R.string.joipad_close))
        assertTrue(player.isFinishing)
    }

    @Test
    fun tappingATyranoGameOpensTheTyranoPlayerOnItsIndexPageOnceCachingEnds() {
        val (activity, intent) = tap("Novel")

        assertEquals("cyou.alrira.runtime.tyrano.run", intent!!.action)
        assertEquals(TyranoActivity::class.java.name, activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val player = Robolectric.buildActivity(TyranoActivity::class.java, intent).setup().get()
        // The Tyrano page is passed to loadDataWithBaseURL rather than loaded by URL; the test
        // waits until that call has happened.
        idleUntil { shadowOf(player.webview).lastLoadDataWithBaseURL != null }
        val page = shadowOf(player.webview).lastLoadDataWithBaseURL
        assertEquals("http://127.0.0.1:4263/", page.baseUrl)
        val script = "<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>"
        // The player script is inserted on its own line just before the line holding </head>.
        assertEquals("<html><head><title>Novel</title>\n$script\n</head>\n<body></body></html>\n", page.data)
    }

    @Test
    fun aTyranoPageWhoseHeadEndsOnALineWithOtherMarkupKeepsThatMarkup() {
        // With the whole head on one line, "<title>Novel</title></head>" must become
        // "<title>Novel</title>$script\n</head>", keeping the title. A newline is added at the end
        // that the rewritten file lacks.
        File(tmp.root, "novel/index.html").writeText("<html><head><title>Novel</title></head><body></body></html>")
        val player = Robolectric.buildActivity(TyranoActivity::class.java, tap("Novel").second).setup().get()
        idleUntil { shadowOf(player.webview).lastLoadDataWithBaseURL != null }

        val script = "<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>"
        assertEquals("<html><head><title>Novel</title>$script\n</head><body></body></html>\n", shadowOf(player.webview).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun backInTheTyranoPlayerAsksBeforeItLeaves() {
        val player = Robolectric.buildActivity(TyranoActivity::class.java, tap("Novel").second).setup().get()

        // Back shows a confirm dialog rather than leaving; only its positive button finishes the
        // activity.
        player.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(player.getString(R.string.areYouSureGoBackToolTip), dialog.findViewById<TextView>(R.id.md_text_message).text.toString())
        assertFalse(player.isFinishing)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun theGameLoadsTheSavePluginThatThePlayerAddsToItsPlugins() {
        val webView = play(tap("Heroes").second!!)
        fun load(path: String): String = load(webView, Uri.fromFile(File(www, path)))

        val plugins = load("js/plugins.js")
        // The check passes only when JoiMV appears and comes before Core. A missing JoiMV gives
        // -1, which falls outside the range.
        assertTrue(plugins.indexOf("\"JoiMV\"") in 0 until plugins.indexOf("\"Core\""))
        // library() never writes js/plugins/JoiMV.js, so this text comes from the player.
        assertTrue(load("js/plugins/JoiMV.js").contains("NWJSApi.saveFile"))
    }

    @Test
    fun aServerRequestNamingTheGameFolderIsServedFromThatFolder() {
        val webView = play(tap("Heroes").second!!)

        // A server URL whose path is www's absolute path must be answered from that folder on
        // disk.
        assertTrue(load(webView, Uri.parse("http://127.0.0.1:4263" + www.absolutePath + "/js/plugins.js")).contains("\"Core\""))
    }

    @Test
    fun aGameWhoseFolderWasRemovedShowsTheAccessErrorAndStartsNothing() {
        val (activity, intent) = tap("Gone")

        // A missing folder shows the could_not_access_game_files dialog and starts no activity.
        assertNull(intent)
        val message = (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<TextView>(R.id.md_text_message)
        assertEquals(activity.getString(R.string.could_not_access_game_files), message.text.toString())
    }

    @Test
    fun anXpGameWithoutItsRtpOffersTheRtpInstallInstead() {
        val (activity, intent) = tap("Quest")

        assertNull(intent)
        val message = (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<TextView>(R.id.md_text_message)
        // A type rpgmxp game with an empty folder gets the runtime message, formatted with the
        // engine name, and starts no activity.
        assertEquals(activity.getString(R.string.message_runtime, "RPG Maker XP"), message.text.toString())
    }

    @Test
    fun aGameThatNoRuntimeTakesShowsThePluginNeededMessage() {
        // With strict activity checks, starting an intent that no activity resolves fails as it
        // would on a device. For the unity game, the launcher answers with a plugin_required
        // snackbar.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val (activity, _) = tap("Racer")

        val message = activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)
        assertEquals(activity.getString(R.string.plugin_required, "Unity"), message.text.toString())
    }

    @Test
    fun aSaveWrittenThroughTheBridgeIsReadBackFromTheGameSaveFolder() {
        // The bridge is taken from the web view under the name the page uses for it, NWJSApi.
        val api = shadowOf(play(tap("Heroes").second!!)).getJavascriptInterface("NWJSApi") as NwjsApi

        api.saveFile("file1.rpgsave", "N4IgLg")

        // A save name with no folder is written under www/save.
        assertEquals("N4IgLg", File(www, "save/file1.rpgsave").readText())
        assertEquals("N4IgLg", api.getFile("file1.rpgsave"))
    }

    @Test
    fun theBridgeOverwritesACopysDestinationAndReadsAnEmptyClipboardAsNoText() {
        val api = shadowOf(play(tap("Heroes").second!!)).getJavascriptInterface("NWJSApi") as NwjsApi
        api.saveFile("file1.rpgsave", "N4IgLg")
        // The destination already exists with other text, so the copy must replace it.
        File(www, "save/file1.rpgsave.bak").writeText("old")

        api.copyFileSync("save/file1.rpgsave", "save/file1.rpgsave.bak")

        assertEquals("N4IgLg", File(www, "save/file1.rpgsave.bak").readText())
        // An empty clipboard reads as "" rather than null.
        assertEquals("", api.getClipboard())
    }

    @Test
    fun aFileChooserClosedWithoutAPickTellsThePageThatNoFileCame() {
        // The storage read permission is granted before the page asks for a file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val webView = play(tap("Heroes").second!!)
        val answers = mutableListOf<Array<Uri>?>()
        // Every value passed to the callback is recorded, so both a missing answer and a duplicate
        // answer would fail the assertion below.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { answers.add(it) }, null)

        (ShadowDialog.getLatestDialog() as MaterialDialog).cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling the chooser must deliver exactly one null answer to the page.
        assertEquals(listOf<Array<Uri>?>(null), answers)
    }

    @Test
    fun theGameReadsNoFileOutsideItsFoldersByRequestOrThroughTheBridge() {
        // The file sits in the app's private files folder, outside every folder of the game.
        val secret = File(RuntimeEnvironment.getApplication().filesDir, "secret.txt").apply { writeText("key") }
        val webView = play(tap("Heroes").second!!)
        val api = shadowOf(webView).getJavascriptInterface("NWJSApi") as NwjsApi

        assertFalse(webView.settings.allowUniversalAccessFromFileURLs)
        // A request for the file's own URL must come back empty.
        assertEquals("", load(webView, Uri.fromFile(secret)))
        assertNotEquals("key", api.readFileSync(secret.absolutePath, "utf8"))
        api.copyFileSync(secret.absolutePath, File(www, "data/secret.txt").absolutePath)
        assertFalse(File(www, "data/secret.txt").exists())
    }
}
