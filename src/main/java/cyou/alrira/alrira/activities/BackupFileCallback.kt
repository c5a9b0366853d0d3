/*
 * Handles a file picked in a dialog as a backup to restore. For a regular file it sets the
 * progress text, shows the progress dialog and runs the restore on an IO coroutine, which works
 * inside a cache subfolder. When the job ends, IntentResultHandler closes the dialog, deletes that
 * folder and shows a success or failure dialog.
 */
package cyou.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import androidx.appcompat.widget.AppCompatTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackupFileCallback(
    private val progressDialog: MaterialDialog,
    private val activity: MainActivity,
    private val progressText: AppCompatTextView,
    private val password: CharArray
) : (MaterialDialog, File) -> Unit {

    override operator fun invoke(dialog: MaterialDialog, file: File) {
        // Anything that is not a regular file, such as a folder, is ignored: no dialog is shown
        // and no job starts.
        if (file.isFile) {
            val string = activity.translatedActivity.getString(2131886685)
            progressText.setText(string)
            progressDialog.show()
            // Built as cacheDir + separator + "backup". The same File goes to both the restore and
            // the completion handler, so the handler deletes exactly the folder the restore used.
            val extractDir = File(
                StringBuilder().append(activity.cacheDir.absolutePath)
                    .append(File.separator)
                    .append("backup")
                    .toString()
            )
            // Restores the chosen backup through a temporary folder in the cache directory.
            CoroutineScope(Dispatchers.IO).launch(CoroutineErrorHandler(activity, 1)) {
                activity.restoreBackup(file, password, extractDir)
            }.invokeOnCompletion(IntentResultHandler(progressDialog, extractDir, activity))
        }
    }
}
