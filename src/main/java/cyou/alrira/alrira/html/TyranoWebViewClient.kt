package cyou.alrira.alrira.html

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

class TyranoWebViewClient(private val activity: TyranoActivity,
                          private val resourceServer: PatchedWebResourceLoader): WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The caching page gets no injected scripts.
        if(url!=null && url.contains("caching.html")){
            super.onPageStarted(view, url, favicon)
            return
        }

        if((activity.useNodeWrapper.value as Boolean)){
            val f = File(Environment.getExternalStorageDirectory().absolutePath + "/AlriRa/HTML/node_wrapper/node.js")
            val g = File(Environment.getExternalStorageDirectory().absolutePath + "/AlriRa/HTML/node_wrapper/globals.js")
            // Both files share one try, so if node.js cannot be read, globals.js is not injected
            // either.
            try{
                view?.evaluateJavascript(f.inputStream().reader().buffered().use { it.readText() }, null)
                view?.evaluateJavascript(g.inputStream().reader().buffered().use { it.readText() }, null)
            }catch (e: Exception){
                Log.e("TyranoActivity", "Failed to inject node wrapper scripts", e)
            }
        } else {
            Log.d("TyranoActivity", "Injecting NWJS API")
            view?.evaluateJavascript(activity.assets.open("html/nwjsapi.js").reader().buffered().use { it.readText() }, null)
            view?.evaluateJavascript(activity.assets.open("html/globals.js").reader().buffered().use { it.readText() }, null)
            view?.evaluateJavascript(activity.assets.open("html/webgl.js").reader().buffered().use { it.readText() }, null)
        }

        super.onPageStarted(view, url, favicon)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()!!

        // Serve local files and local server requests through the patching loader
        if (url.startsWith("file") or url.contains("127.0.0.1")) {
            return try{
                resourceServer.resolveResponse(url)
            } catch (e: Exception) {
                super.shouldInterceptRequest(view, request)
            }
        }

        // Let Android handle all other requests as usual
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return when {
            url!!.startsWith("file") or url.contains("127.0.0.1") -> {
                super.shouldOverrideUrlLoading(view, url)
            }
            // Returning true stops the web view from navigating, while the external app handles
            // the link.
            url.startsWith("http") -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
                true
            }
            else -> {
                super.shouldOverrideUrlLoading(view, url)
            }
        }
    }
}
