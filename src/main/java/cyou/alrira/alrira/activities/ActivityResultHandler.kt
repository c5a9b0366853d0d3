package cyou.alrira.alrira.activities

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import cyou.alrira.alrira.R
import cyou.alrira.alrira.file.JoiFile
import dialogs.SafeDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The file manager's toolbar (kind 2): its item picks a document, which is copied into the listed
 * folder while a progress dialog shows.
 */
class ActivityResultHandler(val activity: FileManagerActivity, val kind: Int) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        activity.joiFile.onFileSuccess = { uri ->
            val progDialog = SafeDialog(activity).cancelable(false).message(R.string.copying)
            progDialog.show()
            CoroutineScope(Dispatchers.IO).launch { activity.copyDocumentToCurrentDir(uri, progDialog) }
        }
        activity.joiFile.onFileFailure = UriFailureLogger()
        JoiFile.openFile(activity.joiFile)
        return true
    }
}
