/*
 * Wraps zip4j archive validation and single-entry extraction with logging, and moves three archive
 * routines onto the IO dispatcher. Each outcome goes to Logcat under the AlriRa tag and also to
 * LogUtils.logMessage. That second write runs in a fire-and-forget IO coroutine whose exception
 * handler discards any error. Neither check throws; a failure is reported as false instead.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.util.Log
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.alrira.alrira.AlriRa
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.progress.ProgressMonitor
import java.io.File

object RGA {
    /**
     * A validity check that itself throws counts as an invalid archive, and its stack trace is
     * logged.
     */
    fun isValidArchive(zF: ZipFile): Boolean {
        return try {
            zF.isValidZipFile
        } catch (e: Exception) {
            val message = "RGA : ${Log.getStackTraceString(e)}"
            val context: Context = AlriRa.applicationContext!!
            Log.d("AlriRa", message)
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                LogUtils.logMessage(message)
            }
            false
        }
    }

    /**
     * zip4j writes the entry under destination's parent folder using the entry's own path, so the
     * parent folder is what places the output.
     */
    fun extractEntry(uri: String, zF: ZipFile, destination: File): Boolean {
        if (!zF.file.exists()) {
            val message = "RGA : File " + zF.file.absolutePath + " does not exists."
            val context: Context = AlriRa.applicationContext!!
            Log.d("AlriRa", message)
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                LogUtils.logMessage(message)
            }
            return false;
        }

        // An existing file at destination is removed first so the extracted copy can take its
        // place.
        if (destination.exists()) {
            destination.delete()
        }

        // The target folder is created when it is missing, so the extraction has somewhere to
        // write.
        if (!destination.parentFile!!.exists()) {
            destination.parentFile!!.mkdirs()
        }

        try {
            // A BUSY monitor means another operation holds this ZipFile. In that case a fresh
            // ZipFile opened on the same file performs the extraction instead.
            if (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {
                val context: Context = AlriRa.applicationContext!!
                Log.d(
                    "AlriRa", "RGA : Zip4j is busy. Creating new ZipFile to extract file."
                )
                CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                    LogUtils.logMessage("RGA : Zip4j is busy. Creating new ZipFile to extract file.")
                }
                val zipFile: ZipFile = ZipFile(zF.file)
                zipFile.extractFile(uri, destination.parentFile!!.absolutePath)
            } else {
                zF.extractFile(uri, destination.parentFile!!.absolutePath)
            }
        } catch (e: Exception) {
            val message = "RGA : ${Log.getStackTraceString(e)}"
            val context: Context = AlriRa.applicationContext!!
            Log.d("AlriRa", message)
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                LogUtils.logMessage(message)
            }
            return false;
        }

        // Reaching this point means extraction raised no exception, so success is logged with
        // destination's full path.
        val message = "RGA : File " + destination.absolutePath + " extracted."
        val context: Context = AlriRa.applicationContext!!
        Log.d("AlriRa", message)
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
            LogUtils.logMessage(message)
        }
        return true
    }

    /**
     * These three delegate to same-named top-level functions in this package, running them on
     * Dispatchers.IO so callers can suspend from the main thread.
     */
    suspend fun unrgaAsync(context: Context, file: ZipFile, dataDirectory: File, progressIndicator: LinearProgressIndicator?) = withContext(Dispatchers.IO) {
        cyou.alrira.alrira.utilities.unrgaAsync(context, file, dataDirectory, progressIndicator)
    }

    suspend fun rgaAsync(file: ZipFile, dataDirectory: File, progressIndicator: LinearProgressIndicator?) = withContext(Dispatchers.IO) {
        cyou.alrira.alrira.utilities.rgaAsync(file, dataDirectory, progressIndicator)
    }

    suspend fun getGameAsync(file: ZipFile) = withContext(Dispatchers.IO) {
        cyou.alrira.alrira.utilities.getGameAsync(file)
    }
}
