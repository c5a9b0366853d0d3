/*
 * Extracts the entries of a zip archive into a directory one at a time, rejecting entries whose
 * names resolve outside it, posting progress to the main thread and logging each failure. Only a
 * missing archive file gives false. Otherwise the result is true even when entries fail, and the
 * closing log reports how many did.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.material.progressindicator.LinearProgressIndicator

import cyou.alrira.alrira.AlriRa

import java.io.File
import java.io.FileInputStream
import java.util.ArrayList

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.progress.ProgressMonitor

suspend fun unrgaAsync(
    context: Context,
    zF: ZipFile,
    dir: File,
    progressBar: LinearProgressIndicator?
): Boolean {
    if (!dir.exists()) {
        dir.mkdirs()
    }

    // Starts at the entry count and drops once per entry handled without an exception, so at the
    // end it equals the number of failed entries.
    var fileCount: Int = 0
    var returnBol: Boolean

    val appContext = AlriRa.applicationContext

    if (!zF.file.exists()) {
        val msg = "RGA : File ${zF.file.absolutePath} does not exists."
        Log.d("AlriRa", msg)
        CoroutineScope(IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
            LogUtils.logMessage(msg)
        }
        returnBol = false
    } else {
        val msg = "RGA : Extracting ${zF.file.name}"
        Log.d("AlriRa", msg)
        CoroutineScope(IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
            LogUtils.logMessage(msg)
        }
        val uiHandler = Handler(Looper.getMainLooper())
        var sizeDone = 0f
        // One holder is overwritten on each iteration and passed to every posted task.
        val percentDone = Ref.FloatRef()

        val headers = zF.fileHeaders
        fileCount = headers.size
        // The progress total is the byte count that available() reports for the archive file.
        val size = FileInputStream(zF.file).use { it.available() }
        zF.isRunInThread = false
        val extractErrorFile = ArrayList<String>()
        for (fileHeader in headers) {
            var name = fileHeader.fileName
            if (!fileHeader.isFileNameUTF8Encoded) {
                name = String(fileHeader.fileName.toByteArray(Charsets.UTF_8), Charsets.UTF_8)
            }

            // The percent is set before this entry's size is added: with size 1000 and a first
            // entry of 250 compressed bytes, the first entry posts 0 and the second posts 25.
            percentDone.element = sizeDone / size * 100
            try {
                if (!isInsideDirectory(dir, name)) {
                    throw IllegalArgumentException("Entry $name is outside of ${dir.absolutePath}")
                }
                // Directory entries are created directly and post no progress.
                if (fileHeader.isDirectory) {
                    File("${dir.absolutePath}${File.separator}$name").mkdirs()
                    fileCount--
                } else {
                    zF.extractFile(fileHeader, dir.absolutePath, name)
                    // Wait until the entry has been extracted
                    while (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {
                    }
                    uiHandler.post(AdBannerTask(progressBar, percentDone, 1))

                    sizeDone += fileHeader.compressedSize.toFloat()
                    fileCount--
                }
            } catch (e: Exception) {
                // The failure is recorded, and the loop goes on to the next entry.
                extractErrorFile.add(fileHeader.fileName)
                val msg = "Could not extract : ${fileHeader.fileName}. Exception : ${e.message}"
                Log.d("AlriRa", msg)
                CoroutineScope(IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
                    LogUtils.logMessage(msg)
                }
            }
        }

        if (extractErrorFile.isNotEmpty()) {
            val msg = "RGA : Could not extract ${extractErrorFile.size} file(s)"
            Log.d("AlriRa", msg)
            CoroutineScope(IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
                LogUtils.logMessage(msg)
            }
        }

        val doneMsg = "RGA : File ${zF.file.absolutePath} extracted. Error count = $fileCount"
        Log.d("AlriRa", doneMsg)
        CoroutineScope(IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
            LogUtils.logMessage(doneMsg)
        }
        // The result is true here however many entries failed.
        returnBol = true
    }

    return returnBol
}

/**
 * True for dir itself or any path under it; the appended separator keeps a sibling such as gamesX
 * from matching games.
 */
private fun isInsideDirectory(dir: File, name: String): Boolean {
    val base = dir.canonicalFile
    val target = File(base, name).canonicalFile
    return target == base || target.path.startsWith(base.path + File.separator)
}
