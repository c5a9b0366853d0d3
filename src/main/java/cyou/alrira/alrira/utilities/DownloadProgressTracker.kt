/*
 * Passes download progress and completion to the main thread. Every thirtieth progress callback
 * posts a ProgressUpdater. Completion deletes the file at filePath, posts a ViewUpdateRunnable
 * and, once finishedCount equals totalCount, posts a DialogRunnable. progressTicks and
 * finishedCount are Ref.IntRef holders shared by reference with the caller, and this class only
 * reads finishedCount.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref

class DownloadProgressTracker(
    private val progressTicks: Ref.IntRef,
    private val progressBar: ProgressBar,
    private val progressText: TextView,
    private val context: Context,
    private val finder: RuntimeFinder,
    private val filePath: String,
    private val dialog: MaterialDialog,
    private val finishedCount: Ref.IntRef,
    private val totalCount: Int,
) {
    fun onProgressUpdate(progress: Long, total: Long) {
        progressTicks.element++

        if (progressTicks.element == 30) {
            Handler(Looper.getMainLooper()).post(
                ProgressUpdater(
                    progressBar,
                    progress,
                    total,
                    progressText,
                    context,
                    finder
                )
            )
            progressTicks.element = 0
        }
    }

    fun onDownloadComplete() {
        try {
            val file = File(filePath)
            // delete() returns false instead of throwing when the file is missing, and the result
            // goes unchecked.
            file.delete()

            Handler(Looper.getMainLooper()).post(ViewUpdateRunnable(progressBar, 2))

            // Because this is an equality test, the final dialog is posted only on a completion
            // where the shared count exactly equals totalCount.
            if (finishedCount.element == totalCount) {
                Handler(Looper.getMainLooper()).post(DialogRunnable(dialog, context, 2))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
