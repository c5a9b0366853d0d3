/*
 * Runs the steps that follow picking a game executable. Extraction and game-type detection run one
 * after the other on the IO dispatcher, and the detected type then decides the outcome. A blank
 * type, or one not in EngineDetector.engineIds, closes the progress dialog on the UI thread and
 * tells the user why. Any other type is handed to CreateGameEntryTask on the IO dispatcher. The
 * Ref arguments are shared with the caller, so extractExecutable can fill executableFile and
 * CreateGameEntryTask can fill rgssaFile.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.LauncherUtils
import games.detect.EngineDetector
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProgressDialogTask(
    private val fragment: LauncherFragment,
    private val executableFile: Ref.ObjectRef<File?>,
    private val progressDialog: Ref.ObjectRef<MaterialDialog>,
    private val executableFilename: String,
    private val rgssaFile: Ref.ObjectRef<File?>
) {

    suspend fun run() {
        withContext(Dispatchers.IO) {
            // Detection starts only after extraction finishes, because each withContext suspends
            // until its block returns.
            fragment.extractExecutable(executableFile)
        }

        withContext(Dispatchers.IO) {
            fragment.detectGameType()
        }

        when {
            // The branches are tested in order, so a blank type never reaches the engineIds check.
            fragment.gameEntry.type.isBlank() -> fragment.requireActivity()
                .runOnUiThread {
                    progressDialog.element.dismiss()
                    LauncherUtils.showSnackbar(
                        fragment.requireContext(),
                        fragment.requireView(),
                        R.string.game_type_not_detected
                    )
                }

            !EngineDetector.engineIds
                .contains(fragment.gameEntry.type) -> fragment.requireActivity()
                .runOnUiThread {
                    progressDialog.element.dismiss()
                    // For example, a type that is not blank but is missing from engineIds appears
                    // by its display name in the unsupported_game_type message.
                    val dialog = MaterialDialog(fragment.requireContext())
                    dialog.message(
                        text = fragment.requireContext().resources.getString(
                            R.string.unsupported_game_type,
                            EngineDetector.getDisplayName(fragment.gameEntry.type)
                        )
                    )
                    dialog.positiveButton(R.string.ok) {
                        dialog.dismiss()
                    }
                    dialog.show()
                }

            else -> withContext(Dispatchers.IO) {
                // Only a supported type reaches this point. Saving runs on the IO dispatcher. A
                // Flash projector is saved with the swf extractExecutable took out of it.
                CreateGameEntryTask(fragment, executableFile.element?.name ?: executableFilename, rgssaFile).run()
            }
        }
    }

}
