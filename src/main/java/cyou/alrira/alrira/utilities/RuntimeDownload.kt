/*
 * Downloads a runtime APK by trying its mirror links in random order, showing progress, speed and
 * errors on a dialog, and then opening the system installer for the downloaded file. Each link
 * gets a DownloadTask with a listener whose callbacks post all UI changes to the Activity's main
 * thread; nothing is shown when ctx is not an Activity. onDownloadFinished sets the shared done
 * flag. That flag makes the loop skip any links it has not reached yet, and it keeps the dialog
 * from being made cancelable at the end.
 */
package cyou.alrira.alrira.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import app.download.DownloadTask
import app.download.Downloader
import java.io.File
import java.util.Random

internal fun downloadRuntime(
    info: RuntimeInfo,
    manager: RuntimeManager,
    bar: ProgressBar,
    speedLabel: TextView,
    ctx: Context,
    layer: MaterialDialog
) {
    val total = info.downloadLinks.size
    // idx is the 1-based number of the mirror being tried, shown as {it} of {total} in the dialog
    // messages; seeding the shuffle with the clock gives a different order on each call.
    var idx = 0; var links = info.downloadLinks.toMutableList()
    links.shuffle(Random(System.currentTimeMillis()))
    // the links are mirrors of one apk: the first one that downloads ends the loop
    var done = false
    links.forEach { link ->
        if (done) return@forEach
        Log.d("RuntimeManager", "Downloading ${link}")
        idx += 1
        val downloadManager: DownloadTask
        // host lists for each kind of link, not used further
        if (link.startsWith("https://mega.nz/")) {
            downloadManager = DownloadTask(link, 1)
            listOf("https://mega.nz")
        } else {
            downloadManager = DownloadTask(link, 0)
            listOf("https://alrira.net", "https://catbox.moe/")
        }
        // Every mirror writes to the same file, Downloads/<packageName>-<versionCode>.apk. The
        // install step reads the APK from this path, not from the path the downloader reports.
        val apkPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        ).absolutePath + "/" + info.packageName + "-" + info.versionCode + ".apk"
        // Bytes received at the last shown update; the speed label shows the growth since then.
        var start = 0
        downloadManager.listener = object : Downloader.DownloadListener {
            // Time of the last shown message, shared by onError and onUpdated to throttle dialog
            // updates.
            private var lastPrint = 0L

            override fun onURLUpdated(url: String) {
                if (ctx is Activity) {
                    ctx.runOnUiThread {
                        layer.message(text = manager.context.getString(R.string.runtime_extraction_start).replace("{it}", idx.toString()).replace("{total}", total.toString()))
                    }
                }
            }
            override fun onError(error: String?) {
                // Error text is shown at most once per 1.5 seconds.
                if (lastPrint + 1500 < System.currentTimeMillis()) {
                    if (ctx is Activity) {
                        ctx.runOnUiThread {
                            layer.message(text = error ?: manager.context.getString(R.string.downloads_error_title))
                        }
                        lastPrint = System.currentTimeMillis()
                    }
                }
            }
            override fun onUpdated(perc: Int, received: Int) {
                // Progress is redrawn at most every 500 ms, but always while start is still 0, so
                // updates go through until some bytes have been recorded.
                if ((lastPrint + 500) <= System.currentTimeMillis() || start == 0) {
                    if (ctx is Activity) {
                        ctx.runOnUiThread {
                            bar.progress = perc
                            layer.message(text = manager.context.getString(R.string.runtime_extraction_installupdate)
                                .replace("{it}", idx.toString())
                                .replace("{total}", total.toString())
                            )
                            bar.progress = perc
                            // The speed value is the bytes received since the last shown update,
                            // not a per-second rate: received 300000 after start 100000 shows
                            // 195.31KB.
                            if (received > start) {
                                speedLabel.text = manager.context.getString(R.string.download_speed_label)
                                    .replace("{speed}", RuntimeManager.formatSize(
                                        (received - start).toLong()
                                    ))
                                    .replace("{progr}", perc.toString())
                                start = received
                            }
                            else {
                                speedLabel.text = manager.context.getString(R.string.download_speed_label)
                                    .replace("{speed}", "0KB").replace("{progr}", perc.toString())
                            }
                            lastPrint = System.currentTimeMillis()
                        }
                    }
                }
            }
            override fun onDownloadFinished(path: String, elapsed: Long) {
                // Setting done makes the loop skip any links it has not reached yet.
                done = true
                if (ctx is Activity) {
                    ctx.runOnUiThread {
                        val apk = File(apkPath)
                        layer.message(text = manager.context.getString(R.string.install_apk)
                            .replace("{it}", idx.toString()).replace("{total}", total.toString()).replace("{path}", path)
                        )
                        // The content URI comes from the app's FileProvider with authority
                        // <packageName>.provider, which must be configured to cover the public
                        // Downloads folder, or getUriForFile throws.
                        val apkUri = FileProvider.getUriForFile(
                            ctx,
                            ctx.packageName + ".provider", apk
                        )
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content
                            // URI.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                            setDataAndType(
                                apkUri,
                                "application/vnd.android.package-archive"
                            )
                        }
                        ctx.startActivity(intent)
                        layer.dismiss()
                    }
                }
            }
        }
        downloadManager.download(apkPath)
    }
    // If no mirror has reported completion by the end of the loop, the dialog is made cancelable
    // so the user can close it.
    if (!done && ctx is Activity) {
        ctx.runOnUiThread {
            layer.cancelable(true)
        }
    }
}
