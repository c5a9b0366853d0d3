package cyou.alrira.alrira.html

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import cyou.alrira.alrira.utilities.LogUtils

/**
 * The WebViewClient for the game WebView: injects the runtime shims on page
 * start, serves `file` and local `127.0.0.1` requests through the activity's
 * file response factory (Construct games through their own handler), and routes
 * other `http(s)` links out to a browser intent.
 */
class HtmlWebViewClient(@JvmField val activity: HTMLActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (url != null && url.contains("caching.html")) {
            super.onPageStarted(view, url, favicon)
            return
        }
        activity.runOnUiThread(HtmlScriptRunnable(activity, view, 0))
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString() ?: ""
        if (url.startsWith("file", false) or url.contains("127.0.0.1")) {
            try {
                if (activity.game.type.contentEquals("construct")) {
                    return activity.fileResponseFactory.handleRequest(url)
                }
                return activity.fileResponseFactory.resolveResponse(url)
            } catch (e: Exception) {
                LogUtils.logToFile(activity.logfile, e.stackTraceToString())
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        if (url.startsWith("file", false) or url.contains("127.0.0.1")) return super.shouldOverrideUrlLoading(view, url)
        if (url.startsWith("http", false)) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }
}
