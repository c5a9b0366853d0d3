/*
 * Runs a web-based game (HTML, Electron, Construct, Twine or RPG Maker) inside a full-screen
 * WebView, with a JoiPad controller layer attached over it. onCreate does all setup in one pass.
 * It sets up the window and locale, decodes the game and settings from the intent extras, and
 * attaches the pad. It then resolves the folder and entry file, configures the WebView, and starts
 * a background caching job whose completion loads the game page. Key and motion events go to the
 * pad first and reach normal Activity handling only when the pad declines them. The coroutines
 * launched here hang off one Job, so cancelling it in onDestroy also stops a pending page load.
 */
package cyou.alrira.alrira.html

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.files.fileChooser

import config.HtmlSettings
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getBooleanSetting
import cyou.joiplay.joipad.JoiPad
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LogUtils
import loader.SettingsReader
import screen.ScreenTimer
import app.theme.ThemeApplier

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class HTMLActivity : Activity() {
    lateinit var webLay: FrameLayout
    lateinit var webview: WebView
    lateinit var fileResponseFactory: PatchedWebResourceLoader
    /**
     * Starts from the settings value and is narrowed again in onCreate by the per-game saved
     * settings; see the useLocalSaves block there.
     */
    var useLocalSaves: Boolean = true
    var allowExternalModules: Boolean = false
    var debug: Boolean = false
    var usePixi6: Boolean = false
    lateinit var logfile: File

    lateinit var game: Game
    var gameType: String = "rpgmmv"

    /**
     * Parent of every coroutine launched in this activity, and the flag loadGame checks, so once
     * onDestroy cancels it the game page is never loaded.
     */
    val job = Job()
    val scope = CoroutineScope(job + Dispatchers.Main)

    /**
     * Defaults only: onCreate overwrites them first from the intent's "settings" JSON and then
     * from configuration.json, if that file exists.
     */
    val settings = HtmlSettings().apply {
        cheats = true
        screenTimeout = DEFAULT_TIMEOUT
        debug = false
        copyText = false
        webgl = true
        uselocalsaves = true
        customUserAgent = false
        allowExternalModules = false
        usePIXI6 = false
        updateCoreScript = false
        primaryToggle = true
        secondaryToggle = true
    }

    /**
     * Replaced with the decoded "settings" extra; an absent extra decodes as "{}", leaving
     * defaults.
     */
    var joiPadSettings = Settings()

    lateinit var joiPad: JoiPad
    var screenTimer: ScreenTimer? = null

    /**
     * Desktop browser user agent, applied to rpgmmz, twine and custom-user-agent games in
     * onCreate.
     */
    val userAgent =
        "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36"
    /**
     * NW.js-style user agent, applied to construct and twine games, although twine ends up with
     * the desktop one.
     */
    val nwjsUserAgent =
        "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko, Chrome, Safari) NWjs/0.32.0"

    /**
     * Offers every key event to the pad before normal dispatch; a consumed event never reaches
     * onKeyDown or onKeyUp.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            if (joiPad.handleKeyEvent(event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        // Does nothing.
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Handles the activity creation.
     *
     * @param savedInstanceState The saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature, fullscreen flag and pixel format are set before super.onCreate and
        // setContentView, since window features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.setFormat(PixelFormat.TRANSLUCENT)

        // Below API 30 the legacy system-UI flags hide the bars; from 30 on the insets controller
        // does it. Both let a swipe reveal the bars briefly. onWindowFocusChanged repeats this
        // because focus changes can bring the bars back.
        if (Build.VERSION.SDK_INT < 30) {
            window.decorView.systemUiVisibility = ((View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY))
        } else {
            window.setDecorFitsSystemWindows(false)
            window.decorView.windowInsetsController!!.hide(WindowInsets.Type.systemBars())
            window.decorView.windowInsetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        // Forces the activity's resources to the device's system language, applied before
        // super.onCreate so the inflated layout picks up strings in that locale.
        val language = Resources.getSystem().configuration.locale.language
        val locale = Locale(language)
        val config = resources.configuration
        val modConfig = Configuration(config).apply {
            Locale.setDefault(locale)
            setLocale(locale)
        }
        baseContext.resources.updateConfiguration(
            modConfig,
            baseContext.resources.displayMetrics
        )

        ThemeApplier.applyOverlays(this, AlriRa.settings.themeConfig)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)

        WebView.setWebContentsDebuggingEnabled(false)

        webLay = findViewById(R.id.layout)
        webview = findViewById(R.id.webView)

        BaseInputConnection(webview, true)

        // Order matters: the game must be decoded before loadConfiguration, which builds its path
        // from game.folder and game.id. readJson applies the intent settings before
        // configuration.json is read. Any failure is only logged, leaving settings at whatever
        // values they had reached.
        try {
            val gameData = intent.getStringExtra("game")!!
            game = Json.decodeFromString(Game.serializer(), gameData)
            val metadata = intent.getStringExtra("settings")
            joiPadSettings = Json.decodeFromString(Settings.serializer(), metadata ?: "{}")
            SettingsReader.readJson(settings, metadata)
            loadConfiguration()
        } catch (e: Exception) {
            Log.d("HTMLActivity", Log.getStackTraceString(e))
        }

        // With the default timeout of 0 no timer is created; a positive value from either settings
        // source creates one.
        if (settings.screenTimeout > 0) {
            screenTimer = ScreenTimer(this, settings.screenTimeout)
        }

        // Reads the lateinit game, so it relies on the decode above having succeeded.
        joiPad = JoiPad(game)
        joiPad.attach(this, webLay)
        joiPad.view?.setDiagonalMovementEnabled(getBooleanSetting(joiPadSettings.others, "diagonalMovement", false))
        if (getBooleanSetting(joiPadSettings.others, "hideGamepad", false)) {
            joiPad.view?.disabled = true
        }
        joiPad.view?.setHapticFeedback(getBooleanSetting(joiPadSettings.others, "hapticFeedback", false))
        joiPad.view?.setCheat(settings.cheats)
        // Both the close and volume-toggle callbacks use HtmlPadListener, told apart by the
        // integer code passed in.
        joiPad.view?.setOnCloseListener(HtmlPadListener(this, 0))
        joiPad.keyUpListener = HtmlKeyListener(this)
        joiPad.keyDownListener = HtmlKeyListener(this)
        joiPad.view?.setOnVolumeToggle(HtmlPadListener(this, 1))

        // Another version's pad was handed the screen timer here (joiPad.j = screenTimer) and told of each
        // key before handling it (joiPad.z()); JoiPad has neither, and nothing shows what it did with them.

        gameType = game.type

        // Finds the real web root of packaged apps by probing subfolders in a fixed order; the
        // first match wins. For example, with only "G/resources/app" present, folder "G" becomes
        // "G/resources/app". If "G/WebView2Loader.dll" exists, the result is "G/www". If nothing
        // matches, the folder is unchanged.
        if (game.type == "electron" || game.type == "html") {
            game.folder = if (File("${game.folder}/app").exists()) {
                "${game.folder}/app"
            } else if (File("${game.folder}/resources/app").exists()) {
                "${game.folder}/resources/app"
            } else if (File("${game.folder}/src").exists()) {
                "${game.folder}/src"
            } else if (File("${game.folder}/WebView2Loader.dll").exists()) {
                "${game.folder}/www"
            } else {
                game.folder
            }
        }

        // Without an explicit execFile this defaults to the absolute index.html inside the
        // resolved folder.
        var execFile = game.execFile ?: "${game.folder}/index.html"
        debug = settings.debug
        settings.webgl
        useLocalSaves = settings.uselocalsaves
        val cheats = settings.cheats
        usePixi6 = settings.usePIXI6
        settings.updateCoreScript
        allowExternalModules = settings.allowExternalModules

        Log.d("allowExternalModules", allowExternalModules.toString())

        // From API 30 on this is always true. Below it, the log goes to the game folder only when
        // that folder is writable, otherwise under AlriRa/games/<id> on external storage.
        val useExternalStorage = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) or (FileUtils.isWritable(game.folder))

        logfile = if (useExternalStorage) {
            File("${game.folder}/log.txt")
        } else {
            File("${Environment.getExternalStorageDirectory().absolutePath}${File.separator}AlriRa${File.separator}games${File.separator}${game.id}${File.separator}logs.txt")
        }

        // In debug mode the previous log is deleted and device details are written first.
        // onConsoleMessage appends to the same file whether or not debug is on.
        if (debug) {
            scope.launch {
                if (logfile.exists()) {
                    logfile.delete()
                }
                LogUtils.logToFile(logfile, "Brand = ${Build.BRAND}")
                LogUtils.logToFile(logfile, "Model = ${Build.MODEL}")
                LogUtils.logToFile(logfile, "SDK Version = ${Build.VERSION.SDK_INT}")
            }.invokeOnCompletion { }
        }

        // Any value that is blank or does not end in "html" is replaced. For example, "start.htm"
        // becomes "index.html", which loadGame then resolves against webRoot.
        if (execFile.isBlank() or !execFile.endsWith("html")) {
            execFile = "index.html"
        }

        // Local saves stay on only if both the settings and the game's saved per-game settings
        // allow it. For example, with settings on and a stored game whose html "uselocalsaves" is
        // false, the result is false. A game missing from gameMap keeps true, and a stored game
        // without its own settings falls back to the app-wide AlriRa.settings.
        useLocalSaves = if (useLocalSaves) {
            val savedGame = AlriRa.gameMap.map[game.id]
            val result = if (savedGame == null) {
                true
            } else {
                val gameSettings = SettingsFactory.load(savedGame)
                getBooleanSetting((gameSettings ?: AlriRa.settings).html, "uselocalsaves", true)
            }
            result
        } else {
            false
        }

        // The three user agent checks run in sequence, so later ones win. A twine game first gets
        // the NW.js agent and then the desktop one; construct keeps NW.js unless customUserAgent
        // is set.
        if (gameType.contentEquals("rpgmmz")) {
            webview.settings.userAgentString = userAgent
        }

        if (gameType.contentEquals("construct") or gameType.contentEquals("twine")) {
            webview.settings.userAgentString = nwjsUserAgent
        }

        if (settings.customUserAgent or game.type.contentEquals("twine")) {
            webview.settings.userAgentString = userAgent
        }

        val webSettings = webview.settings

        webSettings.apply {
            javaScriptEnabled = true
            allowUniversalAccessFromFileURLs = false
            blockNetworkImage = false
            blockNetworkLoads = false
            loadsImagesAutomatically = true
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            builtInZoomControls = true
            displayZoomControls = false
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            defaultZoom = WebSettings.ZoomDensity.FAR
            databaseEnabled = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            setSupportMultipleWindows(true)
        }

        webview.apply {
            isSoundEffectsEnabled = true
            setDownloadListener(HtmlDownloadListener(this@HTMLActivity))
        }

        // For rpgmmv, the www folder is used when it exists, else its parent. For example, folder
        // "/g/Game" with no "/g/Game/www" yields "/g/Game" itself. rpgmmz uses the folder when
        // js/rmmz_core.js sits directly in it, otherwise its www subfolder; every other type uses
        // the folder as is.
        val webRoot = if (gameType.contentEquals("rpgmmv")) {
            // The game folder may already be the www folder.
            if (game.folder.endsWith("/www")) {
                File(game.folder).let {
                    if (!it.exists()) {
                        it.parentFile
                    } else {
                        it
                    }
                }
            } else {
                // game.folder is not www. Find www based on the provided file tree location.
                File("${game.folder}/www").let {
                    if (!it.exists()) {
                        it.parentFile
                    } else {
                        it
                    }
                }
            }
        } else if (gameType.contentEquals("rpgmmz")) {
            if (File("${game.folder}/js/rmmz_core.js").exists()) {
                File(game.folder)
            } else {
                File("${game.folder}/www")
            }
        } else {
            File(game.folder)
        }

        // Exposed to page scripts as the global "NWJSApi" object, rooted at the same webRoot the
        // resource loader serves from.
        val nwjsApi = NwjsApi(this, webRoot!!, game, settings)
        webview.addJavascriptInterface(nwjsApi, "NWJSApi")

        // The loader's usePixi5 flag is fed from usePixi6, and the log line below fires under that
        // same condition.
        fileResponseFactory = PatchedWebResourceLoader(this, webRoot.absolutePath, game.type).apply {
            cheatMenuEnabled = cheats
            copyTextEnabled = settings.copyText
            logFile = logfile
            nodeWrapperEnabled = allowExternalModules
            usePixi5 = this@HTMLActivity.usePixi6
            if (usePixi6) {
                Log.d("AlriRa", "Using PixiJS v5")
            }
        }

        webview.webChromeClient = object : WebChromeClient() {
            // Every console message is appended to the log file. Returning true marks it handled,
            // so WebView does not also log it by default.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val message = consoleMessage!!
                LogUtils.logToFile(
                    logfile,
                    "${message.message()} from ${message.sourceId()} line ${message.lineNumber()}"
                )
                return true
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                Log.d("HTMLActivity", "onShowFileChooser")
                MaterialDialog(this@HTMLActivity).show {
                    fileChooser(this@HTMLActivity, selection = HtmlDialogCallback(filePathCallback!!, 0))
                    // Closed without a pick: the page hears of it, or its file input waits for good.
                    onCancel { filePathCallback.onReceiveValue(null) }
                }
                // Returning true tells WebView that filePathCallback will be answered, here
                // through the dialog selection or the cancel handler.
                return true
            }
        }

        webview.webViewClient = HtmlWebViewClient(this)

        if (gameType.contains("rpgm")) {
            webview.isVerticalScrollBarEnabled = false
            webview.isHorizontalScrollBarEnabled = false

            webview.setOnTouchListener(MoveTouchListener(0))
        }

        // Placeholder page shown while the caching job runs; loadGame later replaces it with the
        // game entry.
        webview.loadUrl("file:///android_asset/caching.html")

        // An absolute execFile is loaded as is; a relative one is resolved against webRoot. The
        // job check stops a load after onDestroy has cancelled the job.
        val loadGame: () -> Unit = {
            if (job.isActive) {
                val entry = File(execFile)
                webview.loadUrl(Uri.fromFile(if (entry.isAbsolute) entry else File(webRoot, execFile)).toString())
            }
        }

        val cachingErrorHandler = HtmlCoroutineHandler(this, loadGame)

        // Caching runs on IO under a SupervisorJob child of job, so a failure here does not cancel
        // job itself. Exceptions go to HtmlCoroutineHandler and completion to RunOnUiErrorHandler,
        // each given loadGame. updateCache must follow cacheFiles because it reads the loader's
        // nodeModulesCache after caching.
        scope
                .launch(SupervisorJob(job) + Dispatchers.IO + cachingErrorHandler) {
                    // Start caching.
                    val overallCacheStartTime = System.currentTimeMillis()
                    fileResponseFactory.cacheFiles(File(game.folder))
                    nwjsApi.updateCache(fileResponseFactory.nodeModulesCache)

                    if (debug) {
                        LogUtils.logToFile(logfile, "Path caching took ${System.currentTimeMillis() - overallCacheStartTime}")
                    }
                }.invokeOnCompletion(RunOnUiErrorHandler(this, loadGame))
    }

    override fun onDestroy() {
        // Cancelling job also cancels any caching still running and makes loadGame a no-op.
        screenTimer?.timer?.cancel()
        job.cancel()
        AlriRa.applicationScope!!.cancel()
        super.onDestroy()
    }

    /**
     * Exceptions thrown by the pad are swallowed, so the event then falls through to the default
     * handler.
     */
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            try {
                if (joiPad.handleGenericMotion(event)) {
                    return true
                }
            } catch (e: Exception) {
            }
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Events that the pad declined in dispatchKeyEvent arrive here through super.dispatchKeyEvent
     * and are offered to the pad a second time.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null) {
            if (joiPad.handleKeyEvent(event)) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null) {
            if (joiPad.handleKeyEvent(event)) {
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        // RPG Maker games get their WebAudio context suspended while paused and resumed on return.
        // The JS try/catch keeps pages without that object from throwing.
        if (gameType.startsWith("rpgm")) {
            webview.evaluateJavascript("try { WebAudio._context.suspend(); } catch(e) { }", null)
        }
        super.onPause()
    }

    override fun onResume() {
        if (gameType.startsWith("rpgm")) {
            webview.evaluateJavascript("try { WebAudio._context.resume(); } catch(e) { }", null)
        }
        super.onResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (Build.VERSION.SDK_INT < 30) {
            window.decorView.systemUiVisibility = ((View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY))
        } else {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    /**
     * The caller suspends for the full wait, since withContext returns only after the sleep and
     * after UiThreadRunner has been posted; the runner itself executes later on the main thread.
     */
    suspend fun injectNWJSAPI() {
        withContext(Dispatchers.IO) {
            /**
             * Wait 2000 millis for our JS to settle. This is kinda ugly, but since we're not running in the
             * UI thread, it shouldn't be a *huge* deal.
             */
            Thread.sleep(2000)
            runOnUiThread(UiThreadRunner(this@HTMLActivity, 0))
        }
    }

    fun loadConfiguration() {
        // Games stored under external storage keep configuration.json in their own folder; any
        // other game uses AlriRa/games/<id> on external storage. A missing file is skipped, and a
        // read error is only logged, so settings keep their earlier values.
        val configFile = if (game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
            "${game.folder}/configuration.json"
        } else {
            "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${game.id}/configuration.json"
        }

        val fileReader = File(configFile)

        if (fileReader.exists()) {
            try {
                SettingsReader.readFile(settings, fileReader)
            } catch (e: Exception) {
                Log.d("HTMLActivity", Log.getStackTraceString(e))
            }
        }
    }

    companion object {
        /**
         * Zero means no screen timer; see the check in onCreate.
         */
        const val DEFAULT_TIMEOUT = 0
    }
}
