/*
 * Receives the folder picked for a new backup, shows the progress dialog and writes the backup
 * there on an IO coroutine. The four Ref holders are created empty here. They are passed both to
 * activity.writeBackup and to ZipCleanupCallback, so whatever ZipFile objects the job stores in
 * them are visible to the handler after the job ends. The handler then deletes the temporary
 * archives and reports the result. Because of this sharing, the holders must exist before launch
 * rather than inside the job.
 */
package cyou.alrira.alrira.activities

import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters

class FolderChooserCallback(
    private val progressDialog: MaterialDialog,
    private val activity: MainActivity,
    private val progressText: AppCompatTextView,
    private val parameters: ZipParameters,
    private val otherParameters: ZipParameters,
    private val password: CharArray
) : (MaterialDialog, File) -> Unit {

    override operator fun invoke(dialog: MaterialDialog, file: File) {
        val string = activity.translatedActivity.getString(2131886147)
        progressText.setText(string)
        progressDialog.show()
        // Refs instead of plain vals let the coroutine set each element and the completion handler
        // read it later. An element that is still null at completion is skipped during cleanup.
        val backupZipRef = Ref.ObjectRef<ZipFile>()
        val firstTempZipRef = Ref.ObjectRef<ZipFile>()
        val secondTempZipRef = Ref.ObjectRef<ZipFile>()
        val thirdTempZipRef = Ref.ObjectRef<ZipFile>()
        // Writes the backup into the chosen folder; the temporary archives are removed on completion.
        CoroutineScope(Dispatchers.IO).launch(CoroutineErrorHandler(activity, 0)) {
            activity.writeBackup(
                backupZipRef,
                file,
                password,
                firstTempZipRef,
                secondTempZipRef,
                thirdTempZipRef,
                parameters,
                otherParameters
            )
        }.invokeOnCompletion(
            ZipCleanupCallback(progressDialog, firstTempZipRef, secondTempZipRef, thirdTempZipRef, activity, backupZipRef)
        )
    }
}
