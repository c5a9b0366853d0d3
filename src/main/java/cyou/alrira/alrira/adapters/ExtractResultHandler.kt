/*
 * Finishes an RGSS archive extraction task. An error from the task or a missing archive shows an
 * error dialog on the main thread; otherwise the archive found earlier is extracted. The archive
 * reference is shared with the lookup step, such as findRgssaFile, which must fill it before this
 * handler runs.
 */
package cyou.alrira.alrira.adapters

import android.os.Handler
import android.os.Looper
import android.view.View
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils
import dialogs.MaterialDialogBuilder
import java.io.File
import kotlin.jvm.internal.Ref

// Completion handler for extraction task. Shows appropriate dialogs on result.
private class ExtractResultHandler(
    private val rgssaFile: Ref.ObjectRef<File?>,
    private val view: View
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        if (throwable != null) {
            // Posting to the main looper lets the dialog open even when the handler is called off
            // the UI thread.
            Handler(Looper.getMainLooper()).post {
                showExtractErrorDialog(view)
            }
            return
        }

        if (rgssaFile.element == null) {
            Handler(Looper.getMainLooper()).post {
                showArchiveNotFoundDialog(view)
            }
            return
        }

        // Perform extraction using FileUtils
        val file = rgssaFile.element!!
        // Runs on the calling thread and is not posted to the main looper.
        FileUtils.extractRgssaArchive(file, view.context)
    }

    companion object {
        private fun showArchiveNotFoundDialog(view: View) {
            val builder = MaterialDialogBuilder(view.context)
            builder.title(R.string.error)
            builder.message(R.string.error_could_not_find_archive)
            builder.positiveButton(R.string.ok)
            builder.show()
        }

        private fun showExtractErrorDialog(view: View) {
            val builder = MaterialDialogBuilder(view.context)
            builder.title(R.string.error)
            builder.message(R.string.error_could_not_extract_archive)
            builder.positiveButton(R.string.ok)
            builder.show()
        }
    }
}
