/*
 * Keeps the hub's progress overlay in step with page loads and decides where each clicked link
 * goes. Links on host hub.example stay in the WebView, except joihub scheme links, which go to
 * HubActivity.handleAppLink. Links to any other host are handed to the system with ACTION_VIEW.
 * Both shouldOverrideUrlLoading overloads apply the same rule, because older WebViews call the
 * String form.
 */
package cyou.alrira.alrira.hub

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class HubWebViewClient(private val hubActivity: HubActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        hubActivity.hubProgressView.visibility = View.VISIBLE
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // INVISIBLE hides the overlay but keeps its layout space.
        hubActivity.hubProgressView.visibility = View.INVISIBLE
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request?.url?.host?.contentEquals("hub.example") == true) {
            Log.d("Hub", request.url.toString())
            if (request.url.toString().startsWith("joihub://")) {
                HubActivity.handleAppLink(hubActivity, request.url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request)
        } else {
            // Returning true after startActivity stops the WebView from also loading the outside
            // page itself.
            val intent = Intent(Intent.ACTION_VIEW);
            intent.setData(request?.url);
            hubActivity.startActivity(intent);
            return true;
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A null url fails this check and takes the external ACTION_VIEW branch.
        if (url != null && Uri.parse(url).host?.contentEquals("hub.example") == true) {
            Log.d("Hub", url)
            if (url.startsWith("joihub://")) {
                HubActivity.handleAppLink(hubActivity, Uri.parse(url));
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url)
        } else {
            val intent = Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            hubActivity.startActivity(intent);
            return true;
        }
    }
}
