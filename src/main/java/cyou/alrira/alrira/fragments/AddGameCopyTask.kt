package cyou.alrira.alrira.fragments

import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import dialogs.SafeDialog
import games.detect.EngineDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Copies the selected game into [folder], detects its game type and, if the
 * type is supported, defers to [AddGameFinalizer] to persist the new game.
 *
 * Each failure dismisses the progress dialog and reports the error on the
 * main thread.
 */
class AddGameCopyTask(
    private val folder: File,
    private val sourceUri: Uri?,
    private val gameType: Ref.ObjectRef<String>,
    private val fragment: LauncherFragment,
    private val progDialog: MaterialDialog,
    private val gameTitle: String,
    private val icon: String,
    private val gameVersion: String,
    private val rgssaFile: Ref.ObjectRef<File?>,
) {
    suspend operator fun invoke() {
        // Created up front so every copy strategy below has a target directory.
        if (!folder.exists()) folder.mkdirs()

        try {
            val start = System.currentTimeMillis()
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // Android O and higher.
                AlriRa.joiFile?.copyTreeParallel(sourceUri, folder)
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // Android N and N_MR1.
                AlriRa.joiFile?.copyTreeParallelFiles(sourceUri, folder)
            } else {
                // Android M and lower.
                AlriRa.joiFile?.copyTree(sourceUri, folder)
            }
            // Integer division truncates, so 2999 ms is logged as 2 seconds.
            val elapsedSeconds = (System.currentTimeMillis() - start) / 1000
            Log.d("JoiFile", "Copying took $elapsedSeconds seconds")
        } catch (e: Exception) {
            Log.d("JoiFile", "Could not copy files\n" + Log.getStackTraceString(e))
            // A failed cleanup is ignored so that the failure dialog is still shown.
            try {
                FileUtils.deleteRecursively(folder)
            } catch (ignored: Exception) {
            }
            // Dialogs can only be shown on the main thread, so the error is posted to the main
            // looper.
            val handler = Handler(Looper.getMainLooper())
            handler.post { showCopyFailedDialog(progDialog, fragment) }
            return
        }

        // Detect the game type from the copied folder and its Game.exe.
        gameType.element = FileUtils.findGameTypeAsync(folder, File(folder.absolutePath + "/Game.exe"))

        // A blank type means detection failed, and the task stops before anything is saved.
        if (gameType.element.isBlank()) {
            runCatching { FileUtils.deleteRecursively(folder) }
            // requireActivity throws IllegalStateException if the fragment is no longer attached.
            fragment.requireActivity().runOnUiThread {
                dismissAndShowSnackbar(progDialog, fragment)
            }
            return
        }

        // A type that was detected but is not in engineIds is treated as unsupported, and nothing
        // is saved.
        if (!EngineDetector.engineIds.contains(gameType.element)) {
            runCatching { FileUtils.deleteRecursively(folder) }
            fragment.requireActivity().runOnUiThread {
                showUnsupportedGameDialog(progDialog, fragment, gameType)
            }
            return
        }

        // Creating dot files, and saving Game to list of Games.
        withContext(Dispatchers.IO) {
            // The finalizer creates files and writes the game map, so it runs on the IO
            // dispatcher.
            AddGameFinalizer(
                folder, gameTitle, fragment, icon, gameVersion, gameType, rgssaFile,
            ).invoke()
        }
    }

    companion object {
        /**
         * Runs on the main thread: dismisses the progress dialog then shows an
         * error dialog with an OK button. The exception is swallowed in case
         * the dialog is already dismissed.
         */
        fun showCopyFailedDialog(dialog: MaterialDialog, fragment: LauncherFragment) {
            try {
                dialog.dismiss()
            } catch (e: Exception) {
                Log.d("AlriRa", "Dialog is already dismissed.")
            }

            val safeDialog = SafeDialog(fragment.requireContext())
            safeDialog.message(R.string.error_archive)
            safeDialog.positiveButton(R.string.ok) { safeDialog.dismiss() }
            safeDialog.show()
        }

        /**
         * Runs on the main thread: dismisses the progress dialog and shows a
         * [MaterialDialog] with a message built from [EngineDetector.getDisplayName]
         * plus an OK button that dismisses it.
         */
        fun showUnsupportedGameDialog(
            dialog: MaterialDialog,
            fragment: LauncherFragment,
            gameType: Ref.ObjectRef<String>,
        ) {
            // The progress dialog is dismissed first so it doesn't stay open behind the error
            // dialog.
            dialog.dismiss()
            MaterialDialog(fragment.requireContext()).apply {
                message(
                    text = fragment.requireContext().resources
                        .getString(R.string.error_unsupported_game, EngineDetector.getDisplayName(gameType.element)),
                )
                positiveButton(R.string.ok) { dismiss() }
                show()
            }
        }

        /**
         * Runs on the main thread: dismisses the progress dialog and shows a
         * snackbar with an error message.
         */
        fun dismissAndShowSnackbar(dialog: MaterialDialog, fragment: LauncherFragment) {
            dialog.dismiss()
            LauncherUtils.showSnackbar(
                fragment.requireContext(),
                fragment.requireView(),
                R.string.error_unable_to_copy_files,
            )
        }
    }
}
