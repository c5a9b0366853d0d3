package cyou.joiplay.alrira.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.PixelFormat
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
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getBooleanSetting
import cyou.joiplay.commons.theme.ThemeManager
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.UrlDecoder
import cyou.joiplay.joipad.JoiPad

import fi.iki.elonen.NanoHTTPD

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.json.JSONObject

import screen.ScreenTimer

class RuffleActivity : Activity() {

  /**
   * Container the JoiPad overlay attaches to; bound from the layout in onCreate.
   */
  lateinit var webLay: FrameLayout
  lateinit var webview: WebView
  /**
   * Decoded from the "game" intent extra; its folder is the server root and its id locates the
   * fallback configuration.json.
   */
  lateinit var game: Game
  /**
   * Stays at defaults when the "settings" extra is missing or fails to decode; the gamepad
   * switches are read from its others map.
   */
  var settings = Settings()
  // The player's configuration: the settings' Ruffle map, with the cheats and screen timeout
  val ruffleConfiguration: MutableMap<String, PrimitiveData> = mutableMapOf()

  /**
   * Set in onCreate before the server starts; onDestroy stops it when it is non-null.
   */
  var server: RuffleServer? = null

  /**
   * Null unless a positive screenTimeout is configured; its timer is cancelled in onDestroy.
   */
  var screenTimer: ScreenTimer? = null

  class RuffleServer(
    private val gameFolder: String,
    private val execFile: String
  ) :
    NanoHTTPD("127.0.0.1", 4263) {
    /**
     * Created by startServer and bound by the listener thread; onDestroy closes it to end the
     * accept loop.
     */
    lateinit var myServerSocket: ServerSocket
    var myThread: Thread? = null

    override fun serve(session: IHTTPSession?): Response {
      val reqUri = session?.uri

      // A missing or blank URI falls back to NanoHTTPD's base handler.
      if (reqUri.isNullOrBlank()) {
        return super.serve(session)
      }

      val urlString = "http://127.0.0.1:4263/$reqUri"
      Log.d("RuffleActivity", "$reqUri is requested.")

      // Map the requested url onto the game folder
      val path = UrlDecoder.decode(urlString)
        .replace("file://", "")
        .replace("http://127.0.0.1:4263", gameFolder)
        .replace("\\", "/")
        .replace("//", "/")
      val file = File(path)
      var extension = file.extension
      if (file.extension.contains('?')) {
        extension = extension.substring(0, extension.indexOf('?'))
      }
      Log.d("UrlToRuffleResponse", "Requested ${file.name}")

      // Branches are tested in order by substring of the URL. index.html comes from the assets
      // template with SWF_FILE_PATH replaced by the executable's file name only, so "swf/main.swf"
      // puts just "main.swf" into the page.
      val wr: WebResourceResponse =
        if (urlString.contains("index.html")) {
          Log.d("Ruffle", "Flash file = $execFile")
          val html = AlriRa.applicationContext!!.assets.open("ruffle/index.html")
            .bufferedReader().use { it.readText() }
          val page = html.replace("SWF_FILE_PATH", File(execFile).name)
          WebResourceResponse("text/html", "UTF-8", ByteArrayInputStream(page.toByteArray()))
        } else if (urlString.contains("core.ruffle")) {
          WebResourceResponse(
            FileUtils.getMimeType(file), "UTF-8",
            AlriRa.applicationContext!!.assets.open("ruffle/" + file.name)
          )
        } else if (urlString.contains("ruffle.js.map")) {
          WebResourceResponse(
            FileUtils.getMimeType(file), "UTF-8",
            AlriRa.applicationContext!!.assets.open("ruffle/ruffle.js.map")
          )
        } else if (urlString.contains("ruffle.js")) {
          WebResourceResponse(
            FileUtils.getMimeType(file), "UTF-8",
            AlriRa.applicationContext!!.assets.open("ruffle/ruffle.js")
          )
        } else if (urlString.contains(".wasm")) {
          // The asset name is whatever follows the URL's last slash, so ".../abc.wasm" opens
          // "ruffle/abc.wasm".
          val wasmName = urlString.substring(urlString.lastIndexOf("/") + 1, urlString.length)
          WebResourceResponse(
            "application/wasm", "ASCII",
            AlriRa.applicationContext!!.assets.open("ruffle/$wasmName")
          )
        } else if (file.exists() && isInsideGameFolder(file)) {
          Log.d("RuffleActivity", "${file.name} exists.")
          WebResourceResponse(FileUtils.getMimeType(file), "UTF-8", FileInputStream(file))
        } else {
          WebResourceResponse(
            "text/html", "UTF-8", 404, "Resource not found.",
            mutableMapOf("Content-Length" to "0"),
            ByteArrayInputStream("".toByteArray())
          )
        }
      // When lookup finds no Status for the response's code, OK is used; the 404 branch maps to
      // NOT_FOUND.
      val status = Response.Status.lookup(wr.statusCode) ?: Response.Status.OK
      return newFixedLengthResponse(status, wr.mimeType, wr.data, wr.data.available().toLong())
    }

    /**
     * Canonicalizes both paths, resolving ".." and symlinks, then walks the file's parents up to
     * the root looking for the game folder. For example, "/sdcard/g/../x.swf" becomes
     * "/sdcard/x.swf", whose chain "/sdcard/x.swf", "/sdcard", "/" never equals "/sdcard/g", so
     * the result is false. Any exception while resolving also gives false.
     */
    private fun isInsideGameFolder(file: File): Boolean {
      return try {
        val base = File(gameFolder).canonicalFile
        var current: File? = file.canonicalFile
        while (current != null) {
          if (current == base) {
            return true
          }
          current = current.parentFile
        }
        false
      } catch (e: Exception) {
        false
      }
    }

    /**
     * Blocks the caller until the listener thread has bound the socket, or rethrows the bind
     * IOException on the caller's thread; the socket is created before the thread starts because
     * run binds it.
     */
    fun startServer() {
      myServerSocket = ServerSocket()
      myServerSocket.reuseAddress = true
      val serverRunnable = ServerRunnable()
      myThread = Thread(serverRunnable)
      // A non-daemon thread; it leaves its loop once the socket is closed, as onDestroy does.
      myThread!!.isDaemon = false
      myThread!!.name = "NanoHttpd Main Listener"
      myThread!!.start()
      // Polls every 10 ms; both flags are volatile, so the listener's writes are seen here.
      while (!serverRunnable.hasBinded && serverRunnable.bindException == null) {
        try {
          Thread.sleep(10L)
        } catch (e: Throwable) {
          // Keep waiting until the listener is bound
        }
      }
      serverRunnable.bindException?.let { throw it }
    }

    /** The listener thread: binds the server socket, then hands each connection to NanoHTTPD. */
    inner class ServerRunnable : Runnable {
      @Volatile var hasBinded = false
      @Volatile var bindException: IOException? = null

      override fun run() {
        try {
          myServerSocket.bind(InetSocketAddress(hostname, 4263))
          hasBinded = true
        } catch (e: IOException) {
          bindException = e
          return
        }
        while (!myServerSocket.isClosed) {
          try {
            // Each accepted connection gets NanoHTTPD's read timeout and is handed to its
            // asyncRunner, which runs the client handler that ends up calling serve.
            val socket = myServerSocket.accept()
            socket.soTimeout = SOCKET_READ_TIMEOUT
            asyncRunner.exec(createClientHandler(socket, socket.getInputStream()))
          } catch (e: IOException) {
            // accept ends when onDestroy closes the socket
          }
        }
      }
    }
  }

  /**
   * Created in onCreate; the key and motion overrides below use it.
   */
  lateinit var joiPad: JoiPad

  /**
   * Offers each non-null key event to JoiPad first; only events it does not handle reach the
   * activity's default dispatch.
   */
  override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
    if (event != null) {
      if (joiPad.handleKeyEvent(event)) {
        return true
      }
    }
    return super.dispatchKeyEvent(event)
  }

  // handleMotionEvent, which came before handleGenericMotion here, is its other name: one call
  override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
    if (event != null) {
      if (joiPad.handleGenericMotion(event)) {
        return true
      }
    }
    return super.onGenericMotionEvent(event)
  }

  @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
  public override fun onCreate(savedInstanceState: Bundle?) {
    // Window features and flags are set before setContentView, since requestWindowFeature must
    // precede setting content.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    window.setFormat(PixelFormat.TRANSLUCENT)

    // Below Android 11 the legacy immersive-sticky flags hide the bars; from 11 on, the insets
    // controller hides them and lets a swipe show them briefly.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    } else {
      window.setDecorFitsSystemWindows(false)
      window.decorView.windowInsetsController!!
        .hide(WindowInsets.Type.systemBars())
      window.decorView.windowInsetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    val theme = AlriRa.settings.themeConfig
    ThemeManager.applyThemeOverlays(this, theme)
    LauncherUtils.setAppLocale(this)
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_nwjs)

    webLay = findViewById(R.id.nwjsLay)
    webview = findViewById(R.id.nwjsWeb)
    val con = BaseInputConnection(webview, true)

    // The "game" extra is required: the !! throws when it is absent.
    game =
      Json.decodeFromString(
        Game.serializer(), intent.getStringExtra("game")!!
      )
    // Games without an executable entry default to "main.swf".
    val execFile = game.execFile ?: "main.swf"

    webview.settings.blockNetworkImage = false
    webview.settings.blockNetworkLoads = false
    webview.settings.loadsImagesAutomatically = true
    webview.settings.allowFileAccess = true
    webview.settings.allowContentAccess = true
    webview.settings.allowFileAccessFromFileURLs = true
    webview.settings.allowUniversalAccessFromFileURLs = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webview.settings.safeBrowsingEnabled = false
    }
    webview.settings.builtInZoomControls = true
    webview.settings.displayZoomControls = false
    webview.settings.domStorageEnabled = true
    webview.settings.loadsImagesAutomatically = true
    webview.settings.mediaPlaybackRequiresUserGesture = false
    webview.settings.javaScriptEnabled = true
    webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
    webview.settings.javaScriptCanOpenWindowsAutomatically = true
    webview.settings.setSupportZoom(true)
    webview.setSoundEffectsEnabled(true)
    webview.settings.allowUniversalAccessFromFileURLs = true
    webview.settings.useWideViewPort = true
    webview.settings.loadWithOverviewMode = true
    webview.settings.defaultZoom = WebSettings.ZoomDensity.FAR
    webview.setDownloadListener(RuffleDownloadListener(this))
    webview.webViewClient = object : WebViewClient() {

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Sends a key press to the page shortly after it starts loading
        CoroutineScope(Dispatchers.IO).launch {
          // The wait runs on an IO thread so the UI thread stays free; the event itself is sent on
          // the UI thread.
          Thread.sleep(2000)
          runOnUiThread {
            BaseInputConnection(
              webview,
              false
            ).sendKeyEvent(
              KeyEvent(
                KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_O
              )
            )
          }
        }
        super.onPageStarted(view, url, favicon)
      }
    }
    webview.webChromeClient = object : WebChromeClient() {
      override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Page console output goes to logcat; a null message logs an empty line.
        Log.d("RuffleActivity", consoleMessage?.message() ?: "")
        return super.onConsoleMessage(consoleMessage)
      }
    }
    webview.isVerticalScrollBarEnabled = false
    webview.isHorizontalScrollBarEnabled = false
    webview.setOnTouchListener(RuffleTouchListener())
    // Values merge in increasing precedence: the settings' ruffle map, then the app's cheats and
    // screenTimeout, then configuration.json through loadConfiguration. If the extra is missing or
    // decoding fails, the exception is logged and none of these steps run.
    try {
      val sets = intent.getStringExtra("settings")
      settings = Json.decodeFromString(Settings.serializer(), sets!!)
      ruffleConfiguration.putAll(settings.ruffle)
      settings.app["cheats"]?.let { ruffleConfiguration["cheats"] = it }
      settings.app["screenTimeout"]?.let { ruffleConfiguration["screenTimeout"] = it }
      loadConfiguration()
    } catch (ignore: Exception) {
      Log.d("RuffleActivity", Log.getStackTraceString(ignore))
    }

    // A missing, zero or negative timeout creates no timer.
    val screenTimeout = ruffleConfiguration["screenTimeout"]?.intValue ?: 0
    if (screenTimeout > 0) {
      screenTimer =
        ScreenTimer(
          this,
          screenTimeout
        )
    }

    // The pad's settings are the settings screen's gamepad switches; its listeners send keys to the page
    joiPad = JoiPad(game)
    // Gamepad switches default to off when absent from settings.others; the cheat flag is read
    // after the merge above, so a configuration.json value wins.
    joiPad.apply {
      keyDownListener = RuffleCallback(this@RuffleActivity)
      keyUpListener = RuffleCallback(this@RuffleActivity)
      attach(this@RuffleActivity, this@RuffleActivity.webLay)
      view?.setDiagonalMovementEnabled(getBooleanSetting(settings.others, "diagonalMovement", false))
      view?.disabled = getBooleanSetting(settings.others, "hideGamepad", false)
      view?.setHapticFeedback(getBooleanSetting(settings.others, "hapticFeedback", false))
      view?.setCheat(ruffleConfiguration["cheats"]?.booleanValue ?: false)
      view?.setOnCloseListener(RuffleInputListener(this@RuffleActivity))
      view?.setOnVolumeToggle(RuffleInputListener(this@RuffleActivity))
    }

    // The page URL is loaded only after startServer returns, so the socket is already bound when
    // the WebView makes its first request.
    try {
      server =
        RuffleServer(
          this.game.folder,
          execFile
        )
      server!!.startServer()
      webview.loadUrl("http://127.0.0.1:4263/index.html")
    } catch (e: Exception) {
      // The page is not loaded when the server fails to start
      Log.e("RuffleActivity", "Could not start the server", e)
      Toast.makeText(this, "Could not start the game server: ${e.message}", Toast.LENGTH_LONG).show()
    }
  }

  override fun onBackPressed() {
    // Back navigation is disabled while a game runs
  }

  override fun onDestroy() {
    screenTimer?.timer?.cancel()
    val httpd = server
    if (httpd != null) {
      try {
        // Closing the server socket first makes the blocked accept throw and the loop see
        // isClosed, so the join below can return; joining before the close would wait on an accept
        // with no timeout.
        httpd.myServerSocket.close()
        // closes each connection's stream and socket
        httpd.closeAllConnections()
        httpd.myThread?.join()
      } catch (e: Exception) {
        Log.e(
          "RuffleActivity",
          "Could not stop all connections",
          e
        )
      }
    }
    super.onDestroy()
  }

  /**
   * Reapplies the legacy immersive flags on every focus gain, on all SDK levels, so bars shown
   * while the window lacked focus are hidden again.
   */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
  }

  /**
   * Overrides cheats and screenTimeout in ruffleConfiguration from a JSON file if it exists; other
   * keys in the file are ignored.
   */
  fun loadConfiguration() {
    // Example: with storage root "/storage/emulated/0", a folder "/storage/emulated/0/Games/X"
    // reads "/storage/emulated/0/Games/X/configuration.json", while a folder elsewhere reads
    // "/storage/emulated/0/AlriRa/games/<id>/configuration.json".
    val configurationPath: String =
      if (game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
        "${game.folder}/configuration.json"
      } else {
        "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${game.id}/configuration.json"
      }
    val configurations =
      File(configurationPath)
    if (configurations.exists()) {
      try {
        val conf = JSONObject(configurations.readText())
        if (conf.has("cheats")) {
          // Cheats are stored as a boolean in the third PrimitiveData slot, the timeout as an int
          // in the first.
          ruffleConfiguration["cheats"] = PrimitiveData(null, null, conf.getBoolean("cheats"))
        }
        if (conf.has("screenTimeout")) {
          ruffleConfiguration["screenTimeout"] = PrimitiveData(conf.getInt("screenTimeout"), null, null)
        }
      } catch (e: Exception) {
        Log.d("RuffleActivity", Log.getStackTraceString(e))
      }
    }
  }
}
