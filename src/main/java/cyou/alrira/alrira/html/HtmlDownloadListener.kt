/*
 * Reacts to web view download callbacks by building either a system download request or a
 * JavaScript snippet that is evaluated in the activity's web view, keeping no state beyond the
 * activity reference.
 */
package cyou.alrira.alrira.html

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.URLUtil

/**
 * Handles downloads started from the embedded WebView: `http(s)` downloads
 * are handed off to the system [DownloadManager], while `blob:` URLs are read
 * in the page and passed to `NWJSApi.saveBlob`.
 */
class HtmlDownloadListener(@JvmField val activity: HTMLActivity) : DownloadListener {

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // The 'http' prefix test also covers 'https', so only other schemes enter this block: blob
        // URLs are read back in the page, every other scheme is ignored, and neither reaches the
        // DownloadManager. A null url throws here.
        if (!url!!.startsWith("http", false) and !url.startsWith("https", false)) {
            if (url.startsWith("blob", false)) {
                Log.d("HTMLActivity", url)

                // The script fetches the blob with XMLHttpRequest, turns it into a base64 data URL
                // with FileReader and passes it to NWJSApi.saveBlob with 'undefined' as the second
                // argument. Responses other than 200 are dropped without any message.
                val command = "var xhr = new XMLHttpRequest();xhr.open('GET', '" + url +
                    "', true);xhr.setRequestHeader('Content-type','*/*');xhr.responseType = 'blob';xhr.onload = function(e) {    if (this.status == 200) {        var blobdata = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobdata);        reader.onloadend = function() {            var base64data = reader.result;            NWJSApi.saveBlob(base64data, 'undefined');            console.log('blob wrote')        }    }};xhr.send();"

                activity.webview.evaluateJavascript(command, null)
            }

            return;
        }

        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        // The file goes to the public Downloads directory under a name that URLUtil guesses from
        // the URL, the content disposition and the MIME type.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype))
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)

    }
}
