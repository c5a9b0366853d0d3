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
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.core.view.y0
import androidx.work.impl.model.i_2
import androidx.work.impl.model.m_2
import androidx.work.impl.model.w_2

import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils

import app.theme.ThemeApplier
import autorun.AutoRunner
import app.AppHelpers
import paths.GamePaths
import config.SettingsFile
import dialogs.SafeDialog
import json.JsonCodec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.BufferedReader
import java.io.File
import java.util.Locale

class TyranoActivity : Activity() {

    private lateinit var webLay: RelativeLayout

    private var resumedOnce: Boolean = false
    private lateinit var webview: WebView

    private var autoRunner: AutoRunner? = null
    private lateinit var game: Game
    private lateinit var joiPad: i_2

    private val settings = w_2().apply {
        c = 0
        h = true
        i = false
    }

    private val joiPadSettings = m_2()

    private fun loadConfiguration() {
        val config = if (game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
            GamePaths.buildGamePath(game, StringBuilder(), "/configuration.json")
        } else "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${game.id}/configuration.json"

        val settingsFile = File(config)

        if (!settingsFile.exists()) return

        try {
            SettingsFile.load(settings, settingsFile)
        } catch (e: Exception) {
            Log.d("TyranoActivity", Log.getStackTraceString(e))
        }
    }

    private fun injectPlayerScript(reader: BufferedReader) {
        try {
            val content = StringBuffer()
            var line = reader.readLine()

            while (line != null) {
                if (line.indexOf("</head>") != -1) {
                    content.append("<script type='text/javascript' src='file:///android_asset/tyrano_player.js'></script>")
                    content.append("\n")
                    content.append("</head>")
                } else {
                    content.append(line)
                }

                content.append("\n")
                line = reader.readLine()
            }

            runOnUiThread(
                TyranoCallback(
                    this,
                    content.toString()
                )
            )
        } catch (e: Exception) {
            Log.d("AlriRa", Log.getStackTraceString(e))
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return event?.let {
            joiPad.z()
            if ((joiPad.h as m_2).C(it)) {
                return true
            }
            super.dispatchKeyEvent(it)
        } ?: super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        SafeDialog(this)
            .title(R.string.confirmationDialogTitle)
            .message(R.string.areYouSureGoBackToolTip)
            .positiveButton(R.string.yes) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this@TyranoActivity.finishAndRemoveTask() else finish() }
            .negativeButton(R.string.no) { it.cancel() }
            .show()
    }

    override fun onCreate(bundle: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val w: Window = this.window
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
            y0.j(w)
            w.decorView.windowInsetsController!!
                .hide(WindowInsets.Type.systemBars())
            y0.t(w.decorView.windowInsetsController!!)
        }
        ThemeApplier.applyOverlays(this, AppHelpers.settings.themeConfig)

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

        webLay = findViewById(R.id.webLayout)
        webview = findViewById(R.id.webView)


        val gameJson = intent.getStringExtra("game")!!
        game = JsonCodec.decode(gameJson, Game.serializer())

        try {
            val settingsJson = intent.getStringExtra("settings")
            jakarta.xml.bind.b_2.q(joiPadSettings, settingsJson)
            SettingsFile.parse(settings, settingsJson)
            loadConfiguration()
        } catch (e: Exception) {
            Log.d("TyranoActivity", Log.getStackTraceString(e))
        }

        if ((settings.c as Int) > 0) {
            autoRunner = AutoRunner(this, settings.c as Int)
        }

        joiPad = i_2(game)
        joiPad.c(this, webLay)
        (joiPad.i as VirtualGamepadView?)?.setDiagonalMovementEnabled(joiPadSettings.h as Boolean)
        if (joiPadSettings.i as Boolean) {
            (joiPad.i as VirtualGamepadView?)?.disabled = true
        }
        (joiPad.i as VirtualGamepadView?)?.setHapticFeedback(joiPadSettings.j as Boolean)
        (joiPad.i as VirtualGamepadView?)?.setCheat(settings.h as Boolean)

        (joiPad.i as VirtualGamepadView?)?.setOnCloseListener {
            finish()
        }

        (joiPad.h as m_2).i = JoipadKeyForwarder(this)
        (joiPad.h as m_2).j = JoipadKeyForwarder(this)
        joiPad.j = autoRunner

        FileUtils.prepareFolder(game.folder)

        webview.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        BaseInputConnection(webview, true)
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
            renderPriority = WebSettings.RenderPriority.HIGH
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(false)
            displayZoomControls = false
            allowUniversalAccessFromFileURLs = true
        }

        if (bundle != null) {
            webview.restoreState(bundle)
            return
        }

        val file = File(game.folder)

        val uaString = webview.settings.userAgentString

        webview.settings.userAgentString = if (settings.i as Boolean) {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) AlriRa/96.0.4664.45 Safari/537.36 TyranoElectron"
        } else {
            GamePaths.appendUserAgentSuffix(uaString, ";tyranoplayer-android-1.0")
        }
        webview.settings.apply {
            javaScriptEnabled = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            loadsImagesAutomatically = true
        }

        webview.clearCache(true)

        val resourceLoader = PatchedWebResourceLoader(this, game.folder, game.type)

        resourceLoader.cheatMenuEnabled = settings.h as Boolean
        resourceLoader.copyTextEnabled = false
        resourceLoader.nodeWrapperEnabled = settings.i as Boolean

        webview.webViewClient = TyranoWebViewClient(this, resourceLoader)

        webview.loadUrl("file:///android_asset/caching.html")

        webview.addJavascriptInterface(NwjsApi(this, file, game, null), "NWJSApi")

        CoroutineScope(Dispatchers.IO).launch {
            resourceLoader.cacheFiles(File(game.folder))
        }.invokeOnCompletion {
        }

        webview.isVerticalScrollBarEnabled = false
        webview.isHorizontalScrollBarEnabled = false


        webview.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }

    }

    override fun onDestroy() {
        autoRunner?.timer?.cancel()
        try {
            webview.destroy()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        event?.let {
            if (joiPad.w(event)) {
                return true
            }
        }

        return super.onGenericMotionEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return event?.let {
            joiPad.z()
            if ((joiPad.h as m_2).C(it)) {
                return true
            }
            super.onKeyDown(keyCode, it)
        } ?: super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return event?.let {
            joiPad.z()
            if ((joiPad.h as m_2).C(it)) {
                return true
            }
            super.onKeyUp(keyCode, it)
        } ?: super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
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
        webview.saveState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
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
