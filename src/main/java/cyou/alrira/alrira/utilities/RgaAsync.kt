package cyou.alrira.alrira.utilities

import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.delay

import java.io.File

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.progress.ProgressMonitor

/**
 * Returns true only if dir exists and no exception reached this function. Every caught exception
 * yields false.
 */
suspend fun rgaAsync(zF: ZipFile, dir: File, progressBar: LinearProgressIndicator?): Boolean {
    var returnBool = false
    try {
        if (dir.exists()) {
            if (zF.file.exists()) {
                // Deleting first means addFolder writes a fresh archive rather than adding to the
                // old one.
                zF.file.delete()
            }

            val parameters = ZipParameters()
            // Entries are stored relative to dir, without dir's own name as a prefix.
            parameters.isIncludeRootFolder = false
            // With this set, addFolder returns at once and the loop below polls its progress.
            zF.isRunInThread = true
            zF.addFolder(dir, parameters)

            // Poll while the archive is written, reporting its progress; the pause lets this thread
            // see the state that zip4j's thread sets (a bare spin with no progress bar never did)
            while (zF.progressMonitor.state == ProgressMonitor.State.BUSY) {
                delay(20)
                val percentDone = zF.progressMonitor.percentDone
                if (progressBar != null) {
                    progressBar!!.progress = percentDone
                }
            }

            returnBool = zF.progressMonitor.result == ProgressMonitor.Result.SUCCESS
        }
    } catch (e: Exception) {}

    return returnBool
}
