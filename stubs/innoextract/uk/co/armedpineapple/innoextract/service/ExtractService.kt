/*
 * Stand-in for innoextract's Android library (uk.co.armedpineapple.innoextract), which no registry
 * serves; written for this project, not the library itself. It keeps the members the app calls (a
 * bound service whose binder hands out the service, and extract(installer, folder, callback)) and
 * hands the work on to Debian's `innoextract` program, found on the PATH.
 *
 * Progress counts files, not bytes: innoextract lists an installer's files, then names each file as
 * it writes it.
 */
package uk.co.armedpineapple.innoextract.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class ExtractService : Service() {
    inner class ServiceBinder : Binder() {
        fun getService(): ExtractService = this@ExtractService
    }

    private val binder = ServiceBinder()

    override fun onBind(intent: Intent): IBinder = binder

    /** Extracts the installer toExtract into extractDir on a thread of its own. */
    fun extract(toExtract: File, extractDir: File, callback: ExtractCallback) {
        thread(name = "innoextract") {
            try {
                val total = innoextract("--list", toExtract.path).count { it.startsWith(" - ") }.toLong()
                var done = 0L
                innoextract("--extract", "--output-dir", extractDir.path, toExtract.path) { line ->
                    if (line.startsWith(" - ")) callback.onProgress(++done, total, 0)
                }
                callback.onSuccess()
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
    }

    /** Runs innoextract without colours or progress bar; returns its output lines, fails on an error exit. */
    private fun innoextract(vararg args: String, onLine: (String) -> Unit = {}): List<String> {
        val process = ProcessBuilder("innoextract", "--color=0", "--progress=0", *args)
            .redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().useLines { it.onEach(onLine).toList() }
        if (process.waitFor() != 0) throw IOException(lines.joinToString("\n"))
        return lines
    }
}
