package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The import step of LauncherDialogCallback kind 0: ProgressDialogTask unpacks the executable when
 * it is an archive, detects the engine and saves the game. Returns the RGSS archive found in the
 * game folder, or null.
 */
suspend fun LauncherFragment.extractArchive(executable: File, executableFilename: String, dialogRef: Ref.ObjectRef<Any?>): File? {
    val executableFile = Ref.ObjectRef<File?>().apply { element = executable }
    val progressDialog = Ref.ObjectRef<MaterialDialog>().apply { element = dialogRef.element as MaterialDialog }
    val rgssaFile = Ref.ObjectRef<File?>()
    ProgressDialogTask(this, executableFile, progressDialog, executableFilename, rgssaFile).run()
    return rgssaFile.element
}
