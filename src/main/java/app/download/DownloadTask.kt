/*
 * Downloads a URL into a file at the given path and reports to the inherited listener: the URL
 * first, then either an error or completion with the elapsed milliseconds. Mode 0 reads a
 * URLConnection in 1024-byte chunks and reports percent and byte progress before each chunk. Other
 * modes run the request through the app's shared OkHttp client and copy the whole body with no
 * progress callbacks. Both paths return early after an error, so onDownloadFinished follows only a
 * successful write.
 */
package app.download

import cyou.alrira.alrira.AlriRa
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Random

class DownloadTask(url: String, val mode: Int) : Downloader(url) {
	override fun download(path: String) {
		// Mode 0 streams through URL; any other mode uses the app's OkHttp client.
		val started = System.currentTimeMillis()
		listener?.onURLUpdated(url)
		when(mode){
			0->{
				val source = URL(url as String)
				val file = File(path)
				
				try {
					val connection = source.openConnection()
					connection.getInputStream().use { inputStream ->
						val fileSize = connection.contentLength
						val buffer = ByteArray(1024)
						var bytesRead = 0
						var downloadedBytes = 0L
						
						inputStream.buffered().use { bufferedInputStream ->
							file.outputStream().use { outputStream ->
								while (bufferedInputStream.read(buffer, 0, buffer.size).also { bytesRead = it } != -1) {
									// Progress is reported before the chunk is written, so it
									// reflects earlier bytes; with a 2048-byte length, the second
									// chunk reports 50. An unknown length (-1) always reports 0
									// percent.
									listener?.onUpdated(if (fileSize > 0) (downloadedBytes * 100 / fileSize).toInt() else 0, downloadedBytes.toInt())
									outputStream.write(buffer, 0, bytesRead)
									downloadedBytes += bytesRead
								}
							}
						}
					}
				} catch (e: Exception) {
					listener?.onError(e.message)
					// Returning here keeps the completion from being reported after a failure.
					return
				}
				listener?.onDownloadFinished(path, System.currentTimeMillis() - started)
			}
			else->{
				try {
					val httpClient = AlriRa.defaultHandlerHolder
					HashMap<String, String>()
					// The request is tagged with a random non-negative int.
					val request = Request.Builder().url(url).tag(Random().nextInt(Int.MAX_VALUE)).build()
					// A non-2xx status becomes an IOException, and a null body fails on `!!`; both
					// land in the catch and reach onError.
					httpClient.newCall(request).execute().use { response ->
						if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
						File(path).outputStream().use { response.body!!.byteStream().copyTo(it) }
					}
				} catch (e: Exception) {
					e.printStackTrace()
					listener?.onError(e.message)
					return
				}
				listener?.onDownloadFinished(path, System.currentTimeMillis() - started)
			}
		}
	}
}
