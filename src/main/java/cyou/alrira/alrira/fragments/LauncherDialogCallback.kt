/*
 * Handles the launcher fragment's dialog callbacks, chosen by kind. Kind 0 starts an import: it
 * shows a non-cancelable wait dialog and derives the game folder from the executable's parent
 * directory. It then extracts on an IO coroutine guarded by ExtractErrorHandler and gives the
 * result to FileImportCallback on completion. Kinds 1 and 2 rerun processArchive; other kinds
 * clear the pending intent entry.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import kotlin.jvm.internal.Ref

class LauncherDialogCallback(
    private val fragment: LauncherFragment,
    private val kind: Int,
) : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        when (kind) {
            0 -> {
                // If the fragment is gone, nothing is shown and no extraction starts.
                if (!fragment.isAdded || fragment.isDetached) return
                // The same reference is shared by the error handler, the extractor and the
                // completion callback, so each can dismiss this wait dialog.
                val dialogRef = Ref.ObjectRef<Any?>()
                val d = SafeDialog(fragment.requireContext()).customView(R.layout.dialog_import_cancelable)
                dialogRef.element = d
                val titleText = d.getCustomView().findViewById<MaterialTextView>(R.id.title)

                fragment.intentGameEntry = null

                // The user cannot dismiss the wait dialog while extraction runs.
                d.cancelable(false)
                titleText.setText(R.string.wait_import_check)

                val f = Ref.ObjectRef<File>()
                f.element = File(fragment.gameEntry.executable)
                val parent = f.element.parent

                // An executable path without a directory, such as "game.exe", has a null parent.
                // It shows the import error and returns before any extraction.
                if (parent == null || parent.isBlank()) {
                    (dialogRef.element as MaterialDialog).dismiss()

                    MaterialDialog(fragment.requireContext()).apply {
                        message(R.string.import_error)
                        positiveButton(R.string.ok)
                    }.show()
                    return
                }

                // Electron games keep their sources in resources/app
                fragment.gameEntry.folder = if (parent != null && File("$parent/resources/app").exists()) {
                    "$parent/resources/app"
                } else {
                    parent ?: ""
                }

                val name = f.element.name
                val extractedFile = Ref.ObjectRef<File?>()
                // Kind 1 of the handler posts the snackbar step only while the fragment is
                // visible, and logs the failure.
                CoroutineScope(Dispatchers.IO).launch(ExtractErrorHandler(1, fragment, dialogRef)) {
                    extractedFile.element = fragment.extractArchive(f.element, name, dialogRef)
                }.invokeOnCompletion(FileImportCallback(fragment, dialogRef, extractedFile, 1))
                // The dialog is shown after the job is launched, and the job runs on a background
                // thread.
                d.show()
            }
            1 -> {
                fragment.processArchive()
            }
            2 -> {
                fragment.processArchive()
            }
            3 -> {
                fragment.intentGameEntry = null
            }
            else -> {
                fragment.intentGameEntry = null
            }
        }
    }
}
