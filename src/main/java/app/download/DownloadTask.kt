package app.download

import android.os.Handler
import android.os.Looper
import cyou.alrira.alrira.utilities.DownloadProgressTracker
import events.KeyEventSink
import net.HttpClient
import util.BackgroundTask
import java.io.File
import java.net.URL
import java.util.Random

class DownloadTask(url: String, val mode: Int) : Downloader(url) {
	override fun download(path: String) {
		// Mode 0 streams through URL; any other mode uses HttpClient.
		when(mode){
			0->{
				val source = URL(url as String)
				val file = File(path)
				
				try {
					source.openStream().use { inputStream ->
						val fileSize = inputStream.available()
						val buffer = ByteArray(1024)
						var bytesRead = 0
						var downloadedBytes = 0L
						
						// Progress is reported before each chunk is counted, so it trails by up to
						// one buffer.
						inputStream.buffered().use { bufferedInputStream ->
							file.outputStream().use { outputStream ->
								while (bufferedInputStream.read(buffer, 0, buffer.size).also { bytesRead = it } != -1) {
									(listener as DownloadProgressTracker?)?.onProgressUpdate(downloadedBytes, fileSize.toLong())
									outputStream.write(buffer, 0, bytesRead)
									downloadedBytes += bytesRead
								}
							}
						}
					}
				} catch (e: Exception) {
					(listener as DownloadProgressTracker?)?.onDownloadFailed()
					// Returning here keeps the completion task from being posted after a failure.
					return
				}
				(listener as DownloadProgressTracker?)?.let { Handler(Looper.getMainLooper()).post(BackgroundTask(6,it.downloader,it.filePath,it.dialog)) }
			}
			else->{
				try {
					val httpClient = HttpClient()
					HashMap<String, String>()
					// Each download gets a random non-negative request tag.
					httpClient.requestTag = Random().nextInt(Int.MAX_VALUE)
					httpClient.download(url as String,path,KeyEventSink(this,4))
				} catch (e: Exception) {
					e.printStackTrace()
					(listener as DownloadProgressTracker?)?.onDownloadFailed()
					return
				}
				(listener as DownloadProgressTracker?)?.let { Handler(Looper.getMainLooper()).post(BackgroundTask(6,it.downloader,it.filePath,it.dialog)) }
			}
		}
	}
}
