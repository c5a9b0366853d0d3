/*
 * Checks that a download task copies a URL's bytes to a path and reports progress to its listener,
 * using a local file: URI as the source. The recording listener keeps each callback as a string in
 * order, so the whole sequence is compared.
 */
package cyou.alrira.alrira.utilities

import app.download.DownloadTask
import app.download.Downloader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RuntimeDownloadTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private class Heard : Downloader.DownloadListener {
        val calls = mutableListOf<String>()
        override fun onURLUpdated(url: String) { calls += "url" }
        override fun onError(error: String?) { calls += "error" }
        override fun onUpdated(perc: Int, received: Int) { calls += "updated $perc" }
        override fun onDownloadFinished(path: String, elapsed: Long) { calls += "finished" }
    }

    @Test
    fun downloadTaskCopiesTheUrlAndTellsItsListener() {
        val source = tmp.newFile("runtime.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val target = File(tmp.root, "copy.apk")
        val heard = Heard()
        DownloadTask(source.toURI().toString(), 0).apply { listener = heard }.download(target.path)
        assertTrue(source.readBytes().contentEquals(target.readBytes()))
        // For 3000 bytes, 34 and 68 are the integer percents of 1024 and 2048 bytes; no "updated
        // 100" is expected before "finished".
        assertEquals(listOf("url", "updated 0", "updated 34", "updated 68", "finished"), heard.calls)

        val failed = Heard()
        DownloadTask(File(tmp.root, "none.apk").toURI().toString(), 0).apply { listener = failed }.download(target.path)
        // A missing source reports the URL and then only an error, with no progress or finish.
        assertEquals(listOf("url", "error"), failed.calls)
    }
}
