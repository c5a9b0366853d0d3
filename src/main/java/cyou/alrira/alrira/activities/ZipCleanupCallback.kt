/*
 * Has two roles, chosen by the constructor. With action 0 it is the completion handler of the
 * backup job started by FolderChooserCallback. With action 1 it opens a folder chooser whose
 * selection starts that job. A backup therefore flows from the action 1 dialog, to the picked
 * folder, to FolderChooserCallback running writeBackup, and back here with action 0 to clean up
 * and report the result.
 */
package cyou.alrira.alrira.activities

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import cyou.alrira.alrira.utilities.LogUtils.logMessage
import dialogs.SafeDialog
import java.io.Serializable
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.Ref
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters

// Serves both as the backup job completion handler and as the dialog button that opens the folder chooser.
class ZipCleanupCallback : (Any?) -> Unit {
    /**
     * Only 0 selects the cleanup branch; every other value opens the folder chooser.
     */
    private val action: Int
    private val activity: MainActivity
    /**
     * The fields first to fourth change meaning by action. For action 1 they hold the progress
     * text, password, parameters and other parameters. For action 0 they hold the three
     * temp-archive Refs and the backup Ref. invoke casts them back accordingly.
     */
    private val first: Any
    private val progressDialog: MaterialDialog
    /**
     * Typed Serializable because it must hold both a CharArray and a Ref.ObjectRef, and both
     * implement it.
     */
    private val second: Serializable
    private val third: Any
    private val fourth: Any

    constructor(
        progressDialog: MaterialDialog,
        activity: MainActivity,
        progressText: AppCompatTextView,
        parameters: ZipParameters,
        otherParameters: ZipParameters,
        password: CharArray
    ) {
        this.action = 1
        this.activity = activity
        this.first = progressText
        this.progressDialog = progressDialog
        this.second = password
        this.third = parameters
        this.fourth = otherParameters
    }

    constructor(
        progressDialog: MaterialDialog,
        firstTempZipRef: Ref.ObjectRef<*>,
        secondTempZipRef: Ref.ObjectRef<*>,
        thirdTempZipRef: Ref.ObjectRef<*>,
        activity: MainActivity,
        backupZipRef: Ref.ObjectRef<*>
    ) {
        this.action = 0
        this.progressDialog = progressDialog
        this.first = firstTempZipRef
        this.second = secondTempZipRef
        this.third = thirdTempZipRef
        this.activity = activity
        this.fourth = backupZipRef
    }

    override operator fun invoke(argument: Any?) {
        when (action) {
            0 -> {
                val firstTempZipRef = first as Ref.ObjectRef<*>
                val secondTempZipRef = second as Ref.ObjectRef<*>
                val thirdTempZipRef = third as Ref.ObjectRef<*>
                val backupZipRef = fourth as Ref.ObjectRef<*>
                // The job's exception, or null when writeBackup finished normally.
                val cause = argument as Throwable?
                progressDialog.dismiss()
                // Each temp archive is deleted only if its Ref holds a ZipFile, so a null element
                // is skipped. An exception stops the remaining deletions and is only logged; it
                // does not change the result that is shown.
                try {
                    val firstZip = firstTempZipRef.element
                    if (firstZip != null) {
                        (firstZip as ZipFile).file.delete()
                    }
                    val secondZip = secondTempZipRef.element
                    if (secondZip != null) {
                        (secondZip as ZipFile).file.delete()
                    }
                    val thirdZip = thirdTempZipRef.element
                    if (thirdZip != null) {
                        (thirdZip as ZipFile).file.delete()
                    }
                } catch (e: Exception) {
                    logMessage(Log.getStackTraceString(e))
                }
                // On success the backup Ref, which is not touched here, goes to BackupRunnable
                // action 1. On failure the cause is logged and MainUiRunnable action 5 shows the
                // failure dialog.
                if (cause == null) {
                    activity.runOnUiThread(BackupRunnable(activity, 1, backupZipRef))
                } else {
                    logMessage(Log.getStackTraceString(cause))
                    activity.runOnUiThread(MainUiRunnable(activity, 5))
                }
            }

            else -> {
                val progressText = first as AppCompatTextView
                val password = second as CharArray
                val parameters = third as ZipParameters
                val otherParameters = fourth as ZipParameters
                val chooser = SafeDialog(activity.translatedActivity)
                chooser.title(2131886146)
                chooser.message(2131886149)
                // Folder creation is allowed. Picking a folder hands the stored progress text,
                // parameters and password to a new FolderChooserCallback, which starts the backup
                // job.
                chooser.folderChooser(
                    activity,
                    allowFolderCreation = true,
                    selection = FolderChooserCallback(
                        progressDialog,
                        activity,
                        progressText,
                        parameters,
                        otherParameters,
                        password
                    )
                )
                chooser.show()
            }
        }
    }
}
