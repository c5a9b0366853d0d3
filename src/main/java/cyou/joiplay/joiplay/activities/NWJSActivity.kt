/*
 * Runs an HTML or RPG Maker MV/MZ game inside a full-screen AdvancedWebView, with a JoiPad gamepad
 * drawn over it. onCreate decodes the Game and Settings JSON extras and configures the WebView. It
 * installs a client that answers loopback and file requests through FileUtils.getWebResponse, then
 * shows a caching page while a background coroutine indexes every file under the game folder into
 * pathCache. When that job completes, the entry URL is chosen on the UI thread and loaded either
 * directly or through the embedded GameHttpServer, falling back to the direct URL if the server
 * cannot start. Key events and activity results reach JoiPad before default handling, and
 * onDestroy cancels the coroutines, releases the pad and stops the server.
 */
package cyou.joiplay.joiplay.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.alrira.joipad.JoiPad

import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.Settings
import cyou.joiplay.joiplay.AlriRa
import cyou.joiplay.joiplay.R
import cyou.joiplay.joiplay.models.SettingsFactory
import cyou.joiplay.joiplay.utilities.FileUtils
import cyou.joiplay.joiplay.utilities.LogUtils
import cyou.joiplay.joiplay.web.ActivityUtils
import cyou.joiplay.joiplay.web.JsApiBridge

import fi.iki.elonen.NanoHTTPD

import im.delight.android.webview.AdvancedWebView

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class NWJSActivity : AppCompatActivity() {
  /**
   * Parent of scope; cancelling it in onDestroy also cancels the logging and path-indexing
   * coroutines if they are still running.
   */
  private val job = Job()
  private val scope = CoroutineScope(Dispatchers.Main + job)

  private var debugMode = false
  private lateinit var webview: AdvancedWebView
  private var useServer = false
  private var webgl = true
  private lateinit var logFile: File
  private var gameType = "rpgmmv"
  /**
   * Maps FileUtils cache keys to absolute file paths; the indexing coroutine replaces the whole
   * map, and the request interceptor reads whichever map is current at request time.
   */
  private var pathCache: Map<String, String> = LinkedHashMap()
  private var useLocalSaves = true
  /**
   * Applied to the WebView only for rpgmmz games.
   */
  private var userAgent: String =
      "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36"
  lateinit var joiPad: JoiPad
  /**
   * Created only in server mode, once path indexing completes; otherwise it stays null.
   */
  private var server: GameHttpServer? = null
  private lateinit var webLayout: RelativeLayout
  private lateinit var inputConnection: BaseInputConnection

  override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
    // Keys the pad handles are consumed here and never reach the WebView.
    if (event != null && joiPad.handleKeyEvent(event)) return true

    return super.dispatchKeyEvent(event)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    joiPad.handleActivityResult(requestCode, resultCode, data)

    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Order matters here: window flags and locale are set before setContentView, the WebView is
   * configured before any loadUrl, and JoiPad is built only after webLayout and inputConnection
   * exist, because its callbacks use them.
   */
  @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    window.setFormat(PixelFormat.TRANSLUCENT)
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    // Forces this activity's locale to the device's system language, whatever the app's own
    // resources configuration says.
    val language = Resources.getSystem().configuration.locale.language
    val locale = Locale(language)
    val config = resources.configuration
    val conf1 = Configuration(config)
    Locale.setDefault(locale)
    conf1.setLocale(locale)
    baseContext.resources.updateConfiguration(conf1, baseContext.resources.displayMetrics)
    ActivityUtils.prepare(this)
    // Has to run before setContentView inflates the WebView, because the WebView only takes this
    // setting before any WebView is created.
    WebView.enableSlowWholeDocumentDraw()
    setContentView(R.layout.activity_nwjs)
    webLayout = findViewById(R.id.nwjsLay)
    webview = findViewById(R.id.nwjsWeb)
    // The pad's key presses are injected through this connection, so the page receives them as
    // ordinary key events.
    inputConnection = BaseInputConnection(webview, true)

    // Both extras are required; if either is missing, the !! throws a NullPointerException and
    // creation stops.
    val game: Game = Json.decodeFromString(intent.getStringExtra("game")!!)
    val settings: Settings = Json.decodeFromString(intent.getStringExtra("settings")!!)
    gameType = game.type
    // When the game names no executable, the default is index.html inside the game folder.
    var execFile: String = if (game.execFile != null) {
      game.execFile!!
    } else {
      "${game.folder}/index.html"
    }
    // An option that is absent or not a JSON boolean takes its default: debug off, WebGL on, local
    // saves on, text copying off.
    debugMode = settings.rpg["debug"]?.jsonPrimitive?.booleanOrNull ?: false
    webgl = settings.html["webgl"]?.jsonPrimitive?.booleanOrNull ?: true
    useLocalSaves = settings.html["uselocalsaves"]?.jsonPrimitive?.booleanOrNull ?: true
    val enableCopyText = settings.rpg["copyText"]?.jsonPrimitive?.booleanOrNull ?: false
    // The log goes next to the game when its folder is writable; otherwise it goes to
    // <dataFolder>/<game id>/logs.txt.
    val logFile = if (FileUtils.canWrite(game.folder)) {
      File("${game.folder}/log.txt")
    } else {
      File(
          "${AlriRa.dataFolder!!.absolutePath}${File.separator}${game.id}${File.separator}logs.txt"
      )
    }
    this.logFile = logFile
    if (debugMode) {
      // Each debug session starts a fresh log that begins with the device brand, model and SDK
      // level.
      val job = scope.launch {
        if (logFile.exists()) {
          logFile.delete()
        }
        LogUtils.append(logFile, "Brand = ${Build.BRAND}")
        LogUtils.append(logFile, "Model = ${Build.MODEL}")
        LogUtils.append(logFile, "SDK Version = ${Build.VERSION.SDK_INT}")
      }
      // A failure here is reported only to the general log, not to the game log file.
      job.invokeOnCompletion { e ->
        if (e != null) {
          LogUtils.log("Could not write device and game information.")
        }
      }
    }
    // Server mode is turned on only by the launching intent's extra; without the extra it stays
    // false.
    useServer = intent.getBooleanExtra("useServer", useServer)
    // Any path that does not end in "html", such as "Game.exe", is replaced by "index.html", which
    // the URL selection later looks for inside the game folder.
    execFile = if (execFile.isNotBlank() && execFile.endsWith("html")) execFile else "index.html"
    val cachedGame = AlriRa.games.map[game.id]
    // Replaces the value read from the intent's settings with the stored per-game settings, or
    // with the global AlriRa.settings when none are stored; games not in AlriRa.games get true.
    useLocalSaves = if (cachedGame != null) {
      val gameSettings = SettingsFactory.load(cachedGame)
      (gameSettings ?: AlriRa.settings).html["uselocalsaves"]?.jsonPrimitive?.booleanOrNull ?: true
    } else true
    if (gameType == "rpgmmz") {
      webview.settings.userAgentString = userAgent
    }
    if (settings.html["desktopMode"]?.jsonPrimitive?.booleanOrNull ?: false) {
      webview.setDesktopMode(true)
    }

    webview.settings.blockNetworkImage = false
    webview.settings.blockNetworkLoads = false
    webview.settings.loadsImagesAutomatically = true
    // Game pages load their scripts and assets from local files and from the loopback server, so
    // file, content and mixed-content access are all allowed.
    webview.settings.allowFileAccess = true
    webview.settings.allowContentAccess = true
    webview.settings.allowFileAccessFromFileURLs = true
    webview.setMixedContentAllowed(true)
    webview.settings.allowUniversalAccessFromFileURLs = false
    if (Build.VERSION.SDK_INT >= 26) {
      webview.settings.safeBrowsingEnabled = false
    }
    webview.settings.builtInZoomControls = true
    webview.settings.displayZoomControls = false
    webview.settings.domStorageEnabled = true
    webview.settings.loadsImagesAutomatically = true
    // Lets game audio start without a tap from the user.
    webview.settings.mediaPlaybackRequiresUserGesture = false
    webview.settings.javaScriptEnabled = true
    webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
    webview.settings.javaScriptCanOpenWindowsAutomatically = true
    webview.settings.setSupportZoom(true)
    webview.isSoundEffectsEnabled = true
    webview.settings.allowUniversalAccessFromFileURLs = false
    webview.settings.useWideViewPort = true
    webview.settings.loadWithOverviewMode = true
    webview.settings.defaultZoom = WebSettings.ZoomDensity.FAR
    webview.setDownloadListener(DownloadHandler(this))

    // MV games are rooted at their www folder. MZ games are rooted at the folder itself when
    // js/rmmz_core.js is there, and at www otherwise. Every other type is rooted at the game
    // folder.
    val rootFolder = if (gameType == "rpgmmv") {
      if (game.folder.endsWith("/www")) File(game.folder) else File("${game.folder}/www")
    } else if (gameType == "rpgmmz") {
      val jsCorePath = "${game.folder}/js/rmmz_core.js"
      if (File(jsCorePath).exists()) File(game.folder) else File("${game.folder}/www")
    } else {
      File(game.folder)
    }

    // Exposes JsApiBridge to page scripts as the global NWJSApi, scoped to rootFolder and this
    // game id.
    webview.addJavascriptInterface(JsApiBridge(this, rootFolder, game.id, webgl), "NWJSApi")

    if (debugMode) {
      // Only in debug mode are console messages written to the log file, with their source and
      // line; returning true marks them as handled.
      webview.webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
          val message =
              "${consoleMessage.message()} from ${consoleMessage.sourceId()} line ${consoleMessage.lineNumber()}"
          LogUtils.log(logFile, message)
          return true
        }
      }
    }

    webview.webViewClient = object : WebViewClient() {
      // Reads the stored per-game setting again on every page start; when local saves are on, it
      // evaluates the bundled NWJS.js asset in the page as it starts loading.
      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        val cachedGame = AlriRa.games.map[game.id]
        val useLocalSaves = if (cachedGame != null) {
          val gameSettings = SettingsFactory.load(cachedGame)
          (gameSettings ?: AlriRa.settings).html["uselocalsaves"]?.jsonPrimitive?.booleanOrNull ?: true
        } else true

        if (useLocalSaves) {
          view?.evaluateJavascript(
              assets.open("NWJS.js").bufferedReader().use { it.readText() },
              null
          )
        }
        super.onPageStarted(view, url, favicon)
      }

      override fun shouldInterceptRequest(
          view: WebView?,
          request: WebResourceRequest?
      ): WebResourceResponse? {
        val url = request?.url?.toString()

        // Only in direct mode are loopback and file URLs answered from the game folder. Any
        // exception from getWebResponse falls back to the WebView's own loading, as do all other
        // URLs and every request in server mode.
        return if (!useServer) {
          if (url!!.contains("127.0.0.1") || url.startsWith("file")) {
            try {
              FileUtils.getWebResponse(
                  url,
                  game.folder,
                  pathCache,
                  logFile,
                  debugMode,
                  gameType == "rpgmmz",
                  useLocalSaves,
                  enableCopyText
              )
            } catch (e: Exception) {
              super.shouldInterceptRequest(view, request)
            }
          } else {
            super.shouldInterceptRequest(view, request)
          }
        } else {
          super.shouldInterceptRequest(view, request)
        }
      }
    }

    // RPG Maker games get their scrollbars hidden and their touches routed to NoTouchListener.
    if (gameType.contains("rpgm")) {
      webview.isVerticalScrollBarEnabled = false
      webview.isHorizontalScrollBarEnabled = false
      webview.setOnTouchListener(NoTouchListener)
    }

    // A gamepad value that is missing or not an integer falls back to the default shown: opacity
    // and scale 100, cheats on, and the listed key codes for each button.
    val padSettings = JoiPad.Settings().apply {
      gameID = game.id
      gameType = this@NWJSActivity.gameType
      opacity = settings.gamepad["btnOpacity"]?.jsonPrimitive?.intOrNull ?: 100
      scale = settings.gamepad["btnScale"]?.jsonPrimitive?.intOrNull ?: 100
      cheats = settings.app["cheats"]?.jsonPrimitive?.booleanOrNull ?: true
      copyText = enableCopyText
      aKeyCode = settings.gamepad["aKeyCode"]?.jsonPrimitive?.intOrNull ?: 29
      bKeyCode = settings.gamepad["bKeyCode"]?.jsonPrimitive?.intOrNull ?: 30
      cKeyCode = settings.gamepad["cKeyCode"]?.jsonPrimitive?.intOrNull ?: 31
      xKeyCode = settings.gamepad["xKeyCode"]?.jsonPrimitive?.intOrNull ?: 52
      yKeyCode = settings.gamepad["yKeyCode"]?.jsonPrimitive?.intOrNull ?: 53
      zKeyCode = settings.gamepad["zKeyCode"]?.jsonPrimitive?.intOrNull ?: 54
      lKeyCode = settings.gamepad["lKeyCode"]?.jsonPrimitive?.intOrNull ?: 66
      rKeyCode = settings.gamepad["rKeyCode"]?.jsonPrimitive?.intOrNull ?: 111
    }

    // The first two callbacks send the pad's key codes as down and up events into the WebView; the
    // third destroys the WebView and closes the activity.
    joiPad = JoiPad(
        this,
        padSettings,
        webLayout,
        { keyCode ->
          inputConnection.sendKeyEvent(
              android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode)
          )
        },
        { keyCode ->
          inputConnection.sendKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode))
        },
        {
          webview.destroy()
          finish()
        }
    )
    joiPad.screenReader = settings.app["screenreader"]?.jsonPrimitive?.booleanOrNull ?: false
    joiPad.start()

    // Placeholder page shown while the path index is being built.
    webview.loadUrl("file:///android_asset/caching.html")
    // Index every file under the game folder so requests can be resolved quickly
    val job = scope.launch(Dispatchers.IO) {
      val startTime = System.currentTimeMillis()

      // An exception while walking the folder leaves an empty map, so the job still completes and
      // the game still loads.
      pathCache = try {
        val map = LinkedHashMap<String, String>()
        var count = 0
        File(game.folder).walk().forEach { file ->
          count++
          val key = FileUtils.getCacheKey(file)
          val value = file.absolutePath

          map[key] = value
        }

        LogUtils.log("$count paths are cached.")

        map
      } catch (e: Exception) {
        LinkedHashMap()
      }

      if (debugMode) {
        logFile.let { logFile ->
          val elapsedTime = System.currentTimeMillis() - startTime
          val message = "Path caching took $elapsedTime"
          LogUtils.log(logFile, message)
        }
      }
    }
    // Runs once the indexing job ends, successfully or not. It switches to the UI thread because
    // the callback can run on an IO thread, and WebView calls must happen on the main thread.
    job.invokeOnCompletion { cause ->
      if (cause != null && debugMode) {
        LogUtils.log(logFile, "Could not create path cache")
        LogUtils.log(logFile, Log.getStackTraceString(cause))
      }

      runOnUiThread {
        val newPath = when (gameType) {
          "rpgmmv" ->
              if (File("${game.folder}/www/index.html").exists()) {
                "http://127.0.0.1:4263/www/index.html"
              } else {
                "http://127.0.0.1:4263/index.html"
              }
          "rpgmmz" ->
              if (File("${game.folder}/index.html").exists()) {
                "http://127.0.0.1:4263/index.html"
              } else {
                "http://127.0.0.1:4263/www/index.html"
              }
          else ->
              if (File(execFile).exists()) {
                "http://127.0.0.1:4263/${execFile.replace("${game.folder}/", "")}"
              } else if (File("${game.folder}${File.separator}$execFile").exists()) {
                "http://127.0.0.1:4263/$execFile"
              } else if (File("${game.folder}/index.html").exists()) {
                "http://127.0.0.1:4263/index.html"
              } else {
                "http://127.0.0.1:4263/main.html"
              }
        }

        LogUtils.log(logFile, "Executable File URI = $newPath")

        // Server mode asks only for the last path segment, with www/ added in front for MV games;
        // for example, .../www/index.html gives "www/index.html" for MV and "index.html" for other
        // types.
        val name = File(newPath).name
        val fileName =
            if (gameType == "rpgmmv") {
              "www/$name"
            } else {
              name
            }

        if (useServer) {
          if (debugMode) {
            LogUtils.log(logFile, "Starting HTTP Server...")
          }
          try {
            server =
                GameHttpServer(
                    4263,
                    game.folder,
                    pathCache,
                    logFile,
                    debugMode,
                    gameType,
                    useLocalSaves,
                    enableCopyText
                )
            // NanoHTTPD start with a 5000 ms socket read timeout, on a non-daemon thread.
            server!!.start(5000, false)
            webview.loadUrl("http://127.0.0.1:4263/$fileName")
          } catch (e: Exception) {
            if (debugMode) {
              LogUtils.log(logFile, Log.getStackTraceString(e))
            }
            server?.stop()
            useServer = false
            webview.loadUrl(newPath)
          }
        } else {
          webview.loadUrl(newPath)
        }
      }
    }
  }

  override fun onDestroy() {
    // Cancels this activity's coroutines and also AlriRa.appJob, which must be non-null here or
    // the !! throws.
    job.cancel()
    AlriRa.appJob!!.cancel()
    joiPad.release()

    // The server is stopped only while server mode is still on; after a failed start, useServer is
    // already false.
    if (useServer) {
      server?.stop()
    }

    super.onDestroy()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)

    // Applies the immersive full-screen flags again whenever the window regains focus, so the
    // system bars stay hidden.
    if (hasFocus) {
      window.decorView.systemUiVisibility =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_FULLSCREEN or
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
  }

  /**
   * Left empty, so the back button does nothing; the activity closes through the pad's exit
   * callback.
   */
  override fun onBackPressed() {}

  // Serves the game files over local HTTP when the server mode is enabled
  class GameHttpServer(
      port: Int,
      var gameFolder: String,
      var pathMap: Map<String, String>,
      var logFile: File,
      var debugMode: Boolean,
      var type: String,
      var useLocalSaves: Boolean,
      var autoText: Boolean
  ) : NanoHTTPD("127.0.0.1", port) {
    /**
     * Builds a loopback URL from the request path and answers it through FileUtils.getWebResponse,
     * so server mode and direct mode share the same file lookup. A missing or blank URI falls back
     * to NanoHTTPD's default response.
     */
    override fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
      val uri = session.uri

      return if (uri != null && uri.isNotBlank()) {
        val url = "http://127.0.0.1:4263/$uri"

        val response =
            FileUtils.getWebResponse(
                url,
                gameFolder,
                pathMap,
                logFile,
                debugMode,
                type == "rpgmmz",
                useLocalSaves,
                autoText
            )

        // Every response is sent with status OK and the MIME type from getWebResponse; its length
        // is whatever available() reports for the data stream.
        NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK,
            response.mimeType,
            response.data,
            response.data.available().toLong()
        )
      } else {
        super.serve(session)
      }
    }
  }
}
