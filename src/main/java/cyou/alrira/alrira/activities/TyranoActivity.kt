/*
 * Runs a game in a full-screen WebView. It reads the game's index.html, adds a script tag for
 * tyrano_player.js just before </head>, and loads the rewritten HTML with the game folder as its
 * base URL. onCreate decodes the Game and Settings JSON from the intent and configures the
 * WebView. It then builds a JoiPad overlay whose buttons send key down and up events to the
 * WebView through a BaseInputConnection. The lateinit fields are all set in onCreate, and the
 * lifecycle methods rely on them. Pausing and resuming call audio functions on the page's
 * _tyrano_player object.
 */
package cyou.alrira.alrira.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatDelegateImpl

import app.player.core.helpers.ActivityHelper
import app.player.core.helpers.AppJsInterface

import b.b.a.i_2

import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.joipad.JoiPad

import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale

class TyranoActivity : i_2() {
    lateinit var webview: WebView
    lateinit var baseUrl: String
    /**
     * Not kept in the saved state, so a recreated activity starts at false again and skips its
     * first resume.
     */
    var resumedOnce: Boolean = false
    lateinit var inputConnection: BaseInputConnection
    lateinit var webLay: RelativeLayout
    lateinit var joiPad: JoiPad
    var gameFolder: String = ""
    val userDataDir: String? = ""
    var isPackaged: Boolean = true
    var saveDir: String = ""
    /**
     * Rebuilds the page line by line and loads the result. Any read error is caught and logged, in
     * which case nothing is loaded and the WebView stays blank.
     */
    fun injectTyranoScript(reader: BufferedReader) {
        try {
            val document = StringBuffer()
            var nextLine = reader.readLine()

            while (nextLine != null) {
                //put the script reference into the html to enable patch
                //inject are above the </head>
                if (nextLine.indexOf("</head>") != -1) {
                    // Only the first </head> on a line is split. For
                    // "<title>x</title></head><body>" the output is "<title>x</title>", then the
                    // script tag and a newline, then "</head><body>".
                    document.append(nextLine.substring(0, nextLine.indexOf("</head>")))
                    document.append("<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>")
                    document.append("\n")
                    document.append(nextLine.substring(nextLine.indexOf("</head>")))
                } else {
                    document.append(nextLine)
                }
                // readLine strips line terminators, so every line, injected or not, is closed with
                // "\n"; CRLF files come out with LF only.
                document.append("\n")
                nextLine = reader.readLine()
            }
            val htmlDocumentString = document.toString()
            runOnUiThread {
                // Called from onCreate on the UI thread, so runOnUiThread runs this at once. The
                // base URL makes relative src and href paths in the HTML resolve inside the game
                // folder.
                webview.loadDataWithBaseURL(baseUrl, htmlDocumentString, "text/html", "utf-8", null)
            }
        } catch (e: Exception) {
            Log.d("AlriRa", Log.getStackTraceString(e))
        }
    }

    override  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to joiPad before super, and they need onCreate to have created joiPad.
        this.joiPad.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back never closes the game directly; only the Yes button destroys the WebView and
        // finishes.
        MaterialDialog(this)
                .title(R.string.close)
                .message(R.string.close_game_msg)
                .positiveButton(R.string.yes) {
                    this.webview.destroy()
                    this.finish()
                }
                .negativeButton(R.string.no) {
                    it.cancel()
                }
                .show()
    }

    @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        this.window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        ActivityHelper.setup(this)

        // Uses the device's system locale, keeping only its language, so a country part such as
        // en-GB is reduced to en.
        val language = Resources.getSystem().configuration.locale.language
        val locale = Locale(language)
        val res = this.resources
        val config = Configuration(res.configuration)

        Locale.setDefault(locale)
        config.setLocale(locale)
        this.baseContext.resources.updateConfiguration(
                config,
                baseContext.resources.displayMetrics
        )

        // Must run before any WebView is created, and setContentView below inflates aWebView.
        WebView.enableSlowWholeDocumentDraw()

        setContentView(R.layout.activity_tyrano)
        this.webLay = this.findViewById(R.id.webLay)
        webview = findViewById(R.id.aWebView)
        // Both extras are required; a missing one throws at the !! and onCreate stops here.
        val game = Json.decodeFromString<Game>(intent.getStringExtra("game")!!)
        val settings = Json.decodeFromString<Settings>(intent.getStringExtra("settings")!!)
        gameFolder = game.folder
        isPackaged = FileUtils.isPackaged(game.folder)
        // The path is built from savesDir and the game id, so game id 42 gives <savesDir>/42. A
        // null savesDir throws here.
        saveDir = AlriRa.savesDir!!.absolutePath + File.separator + game.id
        webview.layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
        webview.layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
        // With this connection, the JoiPad callbacks can dispatch key events into the WebView's
        // window as if they came from a keyboard.
        inputConnection = BaseInputConnection(webview, true)

        // Games options
        webview.settings.blockNetworkImage = false
        webview.settings.blockNetworkLoads = false
        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowFileAccess = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccessFromFileURLs = true
        webview.settings.builtInZoomControls = true
        webview.settings.domStorageEnabled = true
        webview.settings.loadsImagesAutomatically = true
            webview.settings.mediaPlaybackRequiresUserGesture = false
            webview.settings.javaScriptEnabled = true

        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.setSupportZoom(false)
            webview.settings.setDisplayZoomControls(false)
            webview.settings.allowUniversalAccessFromFileURLs = false

        // On recreation, the WebView history comes back from the bundle written by
        // onSaveInstanceState. This branch registers no JavaScript interface and does not reload
        // or re-inject index.html.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
            baseUrl = "file://" + game.folder + "/"
        } else {

            val gameFolder = File(game.folder)


            baseUrl = "file://" + game.folder + "/"

            //Manually enable JS, Storage, Wide-viewport, LoadsImages, Media playback
            //And also set a custom UA
            val currentUA = webview.settings.userAgentString
            // Page scripts can detect the player because this suffix is added to the WebView's own
            // user agent, giving "<current UA>;tyranoplayer-android-1.0".
            val customUA = "$currentUA;tyranoplayer-android-1.0"
            webview.settings.userAgentString = customUA
            webview.settings.javaScriptEnabled = true
            webview.settings.allowFileAccessFromFileURLs = true
            webview.settings.allowUniversalAccessFromFileURLs = false
            webview.settings.domStorageEnabled = true
            webview.settings.mediaPlaybackRequiresUserGesture = false
            webview.settings.useWideViewPort = true
            webview.settings.loadWithOverviewMode = true
            webview.settings.loadsImagesAutomatically = true
            // Passing true also removes cached disk files, so the load that follows reads the game
            // files as they are now.
            webview.clearCache(true)

                // Expose the JavaScript interface to the engine
                val jsInterface = AppJsInterface(this, userDataDir!!)
                // Page JavaScript sees this as window.appJsInterface. It is registered before the
                // page is loaded below, because interfaces only show up on the next page load.
                webview.addJavascriptInterface(jsInterface, "appJsInterface")

                //Patch sure the index.html with patched JS
                try {

                    val file = File(game.folder + File.separator + "index.html")
                    val fIn = FileInputStream(file)
                    val reader = InputStreamReader(fIn, "UTF-8")
                    val bufReader = BufferedReader(reader)
                    // use closes the reader and the underlying file stream after injection, even
                    // if injectTyranoScript throws.
                    bufReader.use { injectTyranoScript(it) }

                } catch (e: Exception) {
                    Log.d("AlriRa", Log.getStackTraceString(e))
                }
        }



        val padSettings = JoiPad.Settings()
        padSettings.gameID = game.id
        padSettings.gameType = game.type
        // Every pad value comes from Api17Impl.x1 or j1 with a settings section, a key and a
        // second value. For the key codes, that second value is a KeyEvent constant such as
        // KEYCODE_A.
        padSettings.opacity = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "btnOpacity", 100)
        padSettings.scale = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "btnScale", 100)
        padSettings.setCheats(AppCompatDelegateImpl.Api17Impl.j1(settings.app, "cheats", true))
        padSettings.setCopyText(false)
        padSettings.aKeyCode = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "aKeyCode", KeyEvent.KEYCODE_A)
        padSettings.bKeyCode = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "bKeyCode", KeyEvent.KEYCODE_B)
        padSettings.cKeyCode = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "cKeyCode", KeyEvent.KEYCODE_C)
        padSettings.xKeyCode = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "xKeyCode", KeyEvent.KEYCODE_X)
        padSettings.yKeyCode = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "yKeyCode", KeyEvent.KEYCODE_Y)
        padSettings.zKeyCode = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "zKeyCode", KeyEvent.KEYCODE_Z)
        // The L and R buttons are given ENTER and ESCAPE as their paired values, not letter keys.
        padSettings.lKeyCode = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "lKeyCode", KeyEvent.KEYCODE_ENTER)
        padSettings.rKeyCode = AppCompatDelegateImpl.Api17Impl.x1(settings.gamepad, "rKeyCode", KeyEvent.KEYCODE_ESCAPE)

        // The first callback sends ACTION_DOWN for the given key code and the second sends
        // ACTION_UP, so a press and release reach the page as a full keystroke. The third callback
        // closes the game the same way the back dialog does.
        joiPad = JoiPad(
                this,
                padSettings,
                webLay,
                { i: Int ->
                    inputConnection.sendKeyEvent(
                            KeyEvent(
                                    KeyEvent.ACTION_DOWN,
                                    i
                            )
                    )
                },
                { i2: Int ->
                    inputConnection.sendKeyEvent(
                            KeyEvent(
                                    KeyEvent.ACTION_UP,
                                    i2
                            )
                    )
                },
                {
                    webview.destroy()
                    finish()
                }
        )
        // screenReader is set on the built pad before initialize() is called.
        joiPad.screenReader = AppCompatDelegateImpl.Api17Impl.j1(settings.app, "screenreader", false)
        joiPad.initialize()
    }

    override fun onDestroy() {
        // The pad is torn down before the WebView it sits beside.
        this.joiPad.destroy()
        this.webview.destroy()
        super.onDestroy()
    }

    override  fun onPause() {
        super.onPause()
        // The audio-pause script is queued while the WebView is still active, before
        // webview.onPause() suspends it.
        webview.loadUrl("javascript:_tyrano_player.pauseAllAudio();")
        webview.onPause()
    }

    /**
     * Only delegates to super; WebView state is restored in onCreate instead.
     */
    public override fun onRestoreInstanceState(outState: Bundle) {
        super.onRestoreInstanceState(outState)
    }

    override  fun onResume() {
        super.onResume()

        // The first resume comes right after creation; only later ones resume audio
        if (resumedOnce) {
            // Audio is resumed through the page first, then the WebView is resumed.
            webview.loadUrl("javascript:_tyrano_player.resumeAllAudio();")
            webview.onResume()
        } else
            resumedOnce = true
    }



    override  fun onSaveInstanceState(outState: Bundle) {
        // WebView history is written into the same bundle that onCreate later passes to
        // restoreState.
        webview.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs each time focus comes back, for example after the close dialog, and re-hides the system
     * bars. On top of onCreate's flags, the LAYOUT_ flags lay content out as if the bars were
     * absent, so the view does not jump when they flash in.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    companion object {
        const val INITIAL_FLAG = 0
    }
}
