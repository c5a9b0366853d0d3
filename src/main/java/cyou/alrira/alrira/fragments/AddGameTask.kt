/*
 * Imports a game in four steps: extraction, engine detection, a support check, then setup.
 * Extraction, detection and setup each run on the IO dispatcher. The detected engine id is passed
 * between steps in the shared gameType holder, which resolveGameFile fills. A blank or unlisted id
 * ends the import early: the progress dialog is dismissed and an error appears on the UI thread.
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

/**
 * Import an added game: extract it, detect its engine, report a missing or
 * unsupported engine, and otherwise finish the setup.
 */
internal suspend fun LauncherFragment.addGameTask(
    gameType: Ref.ObjectRef<String>,
    gameF: Ref.ObjectRef<File>,
    gameFolder: String?,
    progDialog: MaterialDialog,
    gameTitle: Ref.ObjectRef<String>,
    execFile: String,
    gameVersion: Ref.ObjectRef<String?>,
    rgssaFile: Ref.ObjectRef<File?>,
) {
    // IO intensive, move those to a background thread
    withContext(Dispatchers.IO) { extractGameArchive(gameF, gameFolder) }
    // Detection runs after extraction because it reads gameFolder, which extraction has just
    // filled.
    withContext(Dispatchers.IO) { resolveGameFile(gameType, gameFolder) }
    // No engine detected
    if (gameType.element.isBlank()) {
        // Dismissing the progress dialog and showing feedback touch views, so this work is posted
        // to the UI thread.
        requireActivity().runOnUiThread {
            showErrorSnackbarDialog(progDialog)
        }
        // Returning here skips finishGameSetup, so no game entry is added.
        return
    }
    // The detected engine isn't supported
    if (!EngineDetector.engineIds.contains(gameType.element)) {
        requireActivity().runOnUiThread {
            showErrorDialog(progDialog, gameType)
        }
        return
    }
    // Setup is only reached when the id is non-blank and listed in EngineDetector.engineIds.
    withContext(Dispatchers.IO) {
        finishGameSetup(
            gameFolder,
            gameTitle,
            execFile,
            gameVersion,
            gameType,
            rgssaFile,
        )
    }
}

private fun LauncherFragment.showErrorDialog(
    progDialog: MaterialDialog,
    gameType: Ref.ObjectRef<String>,
) {
    // The progress dialog is closed first so it does not stay open under the error message.
    progDialog.dismiss()
    MaterialDialog(requireContext())
        .message(
            null,
            requireContext()
                .resources
                .getString(
                    R.string.unsupported_engine,
                    EngineDetector.getDisplayName(gameType.element),
                ),
            null,
        )
        .positiveButton(R.string.ok_dialog) { dialog -> dialog.dismiss() }
        .show()
}

/**
 * A blank engine id gets only a generic failed-import snackbar, since there is no engine name to
 * show.
 */
private fun LauncherFragment.showErrorSnackbarDialog(progDialog: MaterialDialog) {
    progDialog.dismiss()
    LauncherUtils.showSnackbar(requireContext(), requireView(), R.string.failed_import)
}
