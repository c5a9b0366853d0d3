/*
 * Runs an HTML game in a full-screen WebView with a JoiPad gamepad layered on top. onCreate
 * decodes the Game and Settings from intent extras, merges the per-game configuration.json into
 * HtmlSettings, attaches the pad, configures the WebView and shows caching.html. It then caches
 * the game folder on an IO coroutine, and TyranoCallback runs when that job completes. loadHtml
 * injects the player script into a page's head and hands the text to HtmlScriptRunnable on the UI
 * thread. Key and generic-motion events go to the pad first and reach the framework only when the
 * pad does not consume them.
 */
package cyou.alrira.alrira.html

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import config.HtmlSettings
import cyou.joiplay.joipad.JoiPad
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getBooleanSetting
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils

import app.theme.ThemeApplier
import screen.ScreenTimer
import app.AppHelpers
import loader.SettingsReader
import dialogs.SafeDialog
import kotlinx.serialization.json.Json

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.BufferedReader
import java.io.File
import java.util.Locale

class TyranoActivity : Activity() {

    /**
     * Container the pad attaches its view to in onCreate.
     */
    private lateinit var webLay: FrameLayout

    /**
     * The first onResume after creation skips webview.onResume, since the WebView has not been
     * paused yet; every later resume calls it.
     */
    private var resumedOnce: Boolean = false
    lateinit var webview: WebView

    /**
     * Created only when screenTimeout is positive, so it stays null under the default of 0;
     * onDestroy cancels its timer.
     */
    private var autoRunner: ScreenTimer? = null
    lateinit var game: Game
    private lateinit var joiPad: JoiPad

    /**
     * Defaults in place before the intent JSON and then configuration.json are read into this
     * object; the file is read last.
     */
    private val settings = HtmlSettings().apply {
        screenTimeout = 0
        cheats = true
        allowExternalModules = false
    }

    /**
     * Keeps the default Settings() if decoding the extra throws.
     */
    private var joiPadSettings = Settings()

    /** The node wrapper's scripts instead of the NWJS API (TyranoCallback, TyranoWebViewClient): the external-modules setting, read once the settings are in. */
    val useNodeWrapper = lazy { settings.allowExternalModules }

    private fun loadConfiguration() {
        // String prefix test: a folder like /storage/emulated/0/Games/X gives
        // /storage/emulated/0/Games/X/configuration.json, while a folder elsewhere with id 42
        // gives <storage root>/AlriRa/games/42/configuration.json.
        val config = if (game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
            "${game.folder}/configuration.json"
        } else "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${game.id}/configuration.json"

        val settingsFile = File(config)

        // With no file, settings keep the intent and default values.
        if (!settingsFile.exists()) return

        try {
            // A parse error is logged and ignored.
            SettingsReader.readFile(settings, settingsFile)
        } catch (e: Exception) {
            Log.d("TyranoActivity", Log.getStackTraceString(e))
        }
    }

    /**
     * Rebuilds the page line by line, ending each with \n; on each line containing </head>, only
     * its first occurrence gets the tyrano_player.js script tag placed before it.
     */
    fun loadHtml(reader: BufferedReader) {
        try {
            val content = StringBuffer()
            var line = reader.readLine()

            while (line != null) {
                if (line.indexOf("</head>") != -1) {
                    content.append(line.replaceFirst("</head>", "<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>\n</head>"))
                } else {
                    content.append(line)
                }

                content.append("\n")
                line = reader.readLine()
            }

            // Posting to the UI thread lets this be called from a background thread, because the
            // WebView is only touched there.
            runOnUiThread(
                HtmlScriptRunnable(
                    this,
                    content.toString(),
                    1
                )
            )
        } catch (e: Exception) {
            // On a read error, nothing is posted and the page is not shown.
            Log.d("AlriRa", Log.getStackTraceString(e))
        }
    }

    /**
     * The pad sees each non-null key event first; a consumed event returns true and goes no
     * further, and a null event goes straight to the framework.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return event?.let {
            if (joiPad.handleKeyEvent(it)) {
                return true
            }
            super.dispatchKeyEvent(it)
        } ?: super.dispatchKeyEvent(event)
    }

    /**
     * Back asks for confirmation; yes ends the activity and removes its task, no just closes the
     * dialog.
     */
    override fun onBackPressed() {
        SafeDialog(this)
            .title(R.string.confirmationDialogTitle)
            .message(R.string.areYouSureGoBackToolTip)
            .positiveButton(R.string.yes) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this@TyranoActivity.finishAndRemoveTask() else finish() }
            .negativeButton(R.string.no) { it.cancel() }
            .show()
    }

    override fun onCreate(bundle: Bundle?) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val w: Window = this.window
        // Below API 30 the legacy visibility flags hide both bars; from API 30 the insets
        // controller hides the system bars and lets a swipe show them briefly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            w.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        } else {
            w.setDecorFitsSystemWindows(false)
            w.decorView.windowInsetsController!!
                .hide(WindowInsets.Type.systemBars())
            w.decorView.windowInsetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        ThemeApplier.applyOverlays(this, AppHelpers.getSettings().themeConfig)

        // Only the system language is kept and the country is dropped, so a pt-BR device gives
        // Locale("pt"); it is applied before the layout is inflated.
        val localeCode: String = Resources.getSystem().configuration.locale.language

        var locale = Locale(localeCode)
        Locale.setDefault(locale)
        var config = resources.configuration
        config = Configuration(config)
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )

        super.onCreate(bundle)

        setContentView(R.layout.activity_html)

        webLay = findViewById(R.id.layout)
        webview = findViewById(R.id.webView)


        // The game extra is required; if it is absent, !! throws before anything else is set up.
        val gameJson = intent.getStringExtra("game")!!
        game = Json.decodeFromString(Game.serializer(), gameJson)

        try {
            // A missing settings extra decodes as "{}" for the pad, while readJson gets null; if
            // any step throws, the later steps in this block are skipped.
            val settingsJson = intent.getStringExtra("settings")
            joiPadSettings = Json.decodeFromString(Settings.serializer(), settingsJson ?: "{}")
            SettingsReader.readJson(settings, settingsJson)
            loadConfiguration()
        } catch (e: Exception) {
            Log.d("TyranoActivity", Log.getStackTraceString(e))
        }

        if (settings.screenTimeout > 0) {
            autoRunner = ScreenTimer(this, settings.screenTimeout)
        }

        // The three pad options come from joiPadSettings.others, each defaulting to false; every
        // call is skipped while the pad has no view.
        joiPad = JoiPad(game)
        joiPad.attach(this, webLay)
        joiPad.view?.setDiagonalMovementEnabled(getBooleanSetting(joiPadSettings.others, "diagonalMovement", false))
        if (getBooleanSetting(joiPadSettings.others, "hideGamepad", false)) {
            joiPad.view?.disabled = true
        }
        joiPad.view?.setHapticFeedback(getBooleanSetting(joiPadSettings.others, "hapticFeedback", false))
        joiPad.view?.setCheat(settings.cheats)

        // Closing from the pad ends the activity without the confirmation that onBackPressed
        // shows.
        joiPad.view?.setOnCloseListener {
            finish()
        }

        // Down and up events get separate forwarder instances.
        joiPad.keyDownListener = JoipadKeyForwarder(this)
        joiPad.keyUpListener = JoipadKeyForwarder(this)
        // Another version's pad was handed the screen timer here (joiPad.j = autoRunner) and told of each
        // key before handling it (joiPad.z()); JoiPad has neither, and nothing shows what it did with them.

        FileUtils.prepareFolder(game.folder)

        webview.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        BaseInputConnection(webview, true)
        // File URLs may read other file URLs, but universal access from them stays off.
        webview.settings.apply {
            blockNetworkImage = false
            blockNetworkLoads = false
            loadsImagesAutomatically = true
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            builtInZoomControls = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            javaScriptEnabled = true
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            displayZoomControls = false
            allowUniversalAccessFromFileURLs = false
        }

        // Restores the WebView history that onSaveInstanceState stored in the same bundle.
        if (bundle != null) {
            webview.restoreState(bundle)
        }

        val file = File(game.folder)

        val uaString = webview.settings.userAgentString

        // With external modules on, a desktop-style agent ending in TyranoElectron is used;
        // otherwise ;tyranoplayer-android-1.0 is appended to the stock agent. Both are set before
        // any page loads.
        webview.settings.userAgentString = if (settings.allowExternalModules) {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) AlriRa/96.0.4664.45 Safari/537.36 TyranoElectron"
        } else {
            "$uaString;tyranoplayer-android-1.0"
        }
        webview.settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            loadsImagesAutomatically = true
        }

        // Passing true also clears the disk cache, so earlier copies of game files are not served.
        webview.clearCache(true)

        // The flags are set before the loader is handed to the client; nodeWrapperEnabled takes
        // the same value as useNodeWrapper.
        val resourceLoader = PatchedWebResourceLoader(this, game.folder, game.type)

        resourceLoader.cheatMenuEnabled = settings.cheats
        resourceLoader.copyTextEnabled = false
        resourceLoader.nodeWrapperEnabled = settings.allowExternalModules

        webview.webViewClient = TyranoWebViewClient(this, resourceLoader)

        webview.loadUrl("file:///android_asset/caching.html")

        // WebView exposes an added interface only from the next page load, so the game page loaded
        // after caching sees NWJSApi.
        webview.addJavascriptInterface(NwjsApi(this, file, game, null), "NWJSApi")

        // The completion handler runs whether caching finishes, fails or is cancelled, and it runs
        // on the thread that ends the job, not the UI thread.
        CoroutineScope(Dispatchers.IO).launch {
            resourceLoader.cacheFiles(File(game.folder))
        }.invokeOnCompletion(TyranoCallback(this, 0))

        webview.isVerticalScrollBarEnabled = false
        webview.isHorizontalScrollBarEnabled = false


        // Returning true only for ACTION_MOVE swallows drags, so the page cannot scroll or pan,
        // while taps still reach it.
        webview.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }

    }

    override fun onDestroy() {
        // A throwing destroy is swallowed, which also covers a webview never initialised when
        // onCreate failed early, so super.onDestroy still runs.
        autoRunner?.timer?.cancel()
        try {
            webview.destroy()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Joystick and other generic motion goes to the pad before the framework.
     */
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        event?.let {
            if (joiPad.handleGenericMotion(event)) {
                return true
            }
        }

        return super.onGenericMotionEvent(event)
    }

    /**
     * Reached through super.dispatchKeyEvent for events no view consumed; the pad is consulted
     * here as well.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return event?.let {
            if (joiPad.handleKeyEvent(it)) {
                return true
            }
            super.onKeyDown(keyCode, it)
        } ?: super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return event?.let {
            if (joiPad.handleKeyEvent(it)) {
                return true
            }
            super.onKeyUp(keyCode, it)
        } ?: super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView's page processing while the activity is in the background.
        webview.onPause()
    }

    override fun onRestoreInstanceState(outState: Bundle) {
        super.onRestoreInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (resumedOnce) {
            webview.onResume()
        } else {
            resumedOnce = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history for onCreate to restore.
        webview.saveState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Gaining focus again, such as after the back dialog, reapplies the legacy immersive flags
        // on every API level.
        if (hasFocus) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

}
