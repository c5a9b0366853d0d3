package cyou.alrira.alrira.adapters

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

import com.afollestad.materialdialogs.MaterialDialog

import cyou.alrira.alrira.models.Compatibility

class PatchDownloadHandler(
    private val item: Compatibility,
    private val ctx: Context,
    private val thisShow: MaterialDialog
) : Function1<MaterialDialog, Unit> {
    override fun invoke(p1: MaterialDialog) {
        val request = DownloadManager.Request(Uri.parse(item.patch))
        request.setDescription("Downloading patch for " + item.name)
        request.setTitle(item.name)
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            item.patch?.split("/")?.last()
        )
        val manager =
            ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
        thisShow.cancel()
    }
}
