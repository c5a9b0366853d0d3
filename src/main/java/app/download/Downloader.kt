package app.download

/**
 * What DownloadTask extends: the URL it fetches and the listener that hears how the download goes
 * (RuntimeDownload sets one per runtime link).
 */
abstract class Downloader(val url: String) {
    var listener: DownloadListener? = null

    abstract fun download(path: String)

    interface DownloadListener {
        fun onURLUpdated(url: String)
        fun onError(error: String?)
        fun onUpdated(perc: Int, received: Int)
        fun onDownloadFinished(path: String, elapsed: Long)
    }
}
