package cyou.joiplay.alrira.activities

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener

/**
 * Downloads that the Flash player's page starts go to the system's DownloadManager, into Downloads
 * under the URL's last segment; DownloadManager takes only http(s) URLs, so others are left alone.
 */
class RuffleDownloadListener(private val activity: RuffleActivity) : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        val uri = Uri.parse(url ?: return)
        if (uri.scheme != "http" && uri.scheme != "https") return
        val request = DownloadManager.Request(uri)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment ?: "download")
        (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
