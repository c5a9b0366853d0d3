/*
 * Handles the callbacks of a file export flow and a game-folder flow, with kind choosing the
 * branch and the three constructor values giving its setting. Kind 0 takes the folder URI the user
 * picked, creates a file there and copies the source into it on the IO dispatcher behind a
 * progress dialog. Kind 1 is a job completion handler that moves the outcome onto the main thread.
 * Kind 2 closes a progress dialog and reports success or failure. Any other kind opens a folder
 * chooser for a game.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Log
import android.view.View
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.folderChooser
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.progressindicator.LinearProgressIndicator

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import app.AppHelpers
import cyou.alrira.alrira.file.JoiFile
import cyou.alrira.commons.models.getStringSetting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import java.io.File

import kotlin.jvm.internal.Ref

class FileManagerCallback(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) : (Any?) -> Unit {
    /**
     * Builds a kind-1 completion handler. The values are stored as context, dialog, adapter, which
     * is the order the kind-1 branch casts them in.
     */
    constructor(dialog: MaterialDialog, context: Context, adapter: FileManagerAdapter) : this(
        1,
        context,
        dialog,
        adapter,
    )

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val context = first as Context
                val source = second as File?
                val documentExporter = third as JoiFile
                val p1 = p1 as Uri
                Log.d("FileManager", "Got uri = $p1")
                // The !! throws if fromTreeUri gives null for this URI.
                val documentLocation = DocumentFile.fromTreeUri(context, p1)!!
                // Without a source file the name falls back to exported.file, but the copy below
                // is then skipped.
                val name = source?.name ?: "exported.file"
                // Create the destination file inside the picked tree; null when the provider refuses
                val createdUri =
                    try {
                        DocumentsContract.createDocument(
                            context.contentResolver,
                            documentLocation.uri,
                            "*/*",
                            name,
                        )
                    } catch (_: Exception) {
                        null
                    }
                val target =
                    if (createdUri != null) {
                        DocumentFile.fromSingleUri(context, createdUri)
                    } else {
                        null
                    }
                val uiDialog =
                    SafeDialog(context).cancelable(false).customView(R.layout.installing)
                val progress =
                    uiDialog.getCustomView().findViewById<LinearProgressIndicator>(R.id.progress)
                val text = uiDialog.getCustomView().findViewById<TextView>(R.id.message)
                text.text = context.resources.getString(R.string.copying)
                uiDialog.show()

                // The copy runs only when both the created target and the source exist. Otherwise
                // kind 2 runs at once with a fresh BooleanRef, whose false element selects the
                // failure dialog.
                if (target != null && source != null) {
                    val job =
                        CoroutineScope(Dispatchers.IO).async(
                            block = copyDocumentTransaction(documentExporter, source, target),
                        )

                    // When the copy job finishes, DialogCompletionHandler receives the progress
                    // dialog to close.
                    job.invokeOnCompletion(DialogCompletionHandler(uiDialog, 2, context))
                } else {
                    FileManagerCallback(2, uiDialog, Ref.BooleanRef(), context).invoke(null)
                }
            }
            1 -> {
                val context = first as Context
                val dialog = second as MaterialDialog
                val self = third as FileManagerAdapter
                // A completion handler runs on whichever thread finishes the job. The outcome
                // (null after normal completion, otherwise the Throwable) is therefore posted to
                // the main looper before DialogUpdateRunnable touches the dialog.
                val p1 = p1 as Throwable?

                Handler(Looper.getMainLooper()).post(DialogUpdateRunnable(p1, dialog, context, self))
            }
            2 -> {
                val dialog = first as SafeDialog
                val success = second as Ref.BooleanRef
                val context = third as Context

                val titleResources: Int = R.string.error
                val positiveAnswer: Int = R.string.ok

                // The progress dialog is dismissed first in both outcomes, before the result
                // dialog is built.
                dialog.dismiss()

                if (success.element) {
                    // Each branch's positive button dismisses its own dialog; the saved copy is
                    // no error, so that dialog has no error title.
                    val errorDialog = SafeDialog(context)
                    errorDialog.message(R.string.received_backup_error_message)
                        .positiveButton(positiveAnswer, click = DismissDialogAction(errorDialog, 4)).show()
                } else {
                    val errorDialog = SafeDialog(context)
                    errorDialog.title(titleResources).message(R.string.received_backup_failed_message)
                        .positiveButton(positiveAnswer, click = DismissDialogAction(errorDialog, 5)).show()
                }
            }
            else -> {
                val self = first as GameListAdapter
                val holder = second as AdapterItemViewHolder
                val game = third as Game

                val context = holder.itemView.context
                val filter = DirectoryFilter

                val dialog = SafeDialog(context)

                dialog.message(R.string.select_folder)

                // The chooser starts in the defFolder setting, falling back to the external
                // storage root, and lists only what DirectoryFilter allows. It hands the selection
                // to FileSelectionCallback in mode 0, together with this dialog, the game and the
                // adapter.
                dialog.folderChooser(
                    context,
                    initialDirectory =
                    File(
                        getStringSetting(
                            AppHelpers.getSettings().app,
                            "defFolder",
                            Environment.getExternalStorageDirectory().absolutePath,
                        ),
                    ),
                    filter = filter,
                    selection =
                    FileSelectionCallback(
                        context,
                        dialog,
                        game,
                        self,
                        0,
                    ),
                )

                dialog.show()
            }
        }
    }
}
