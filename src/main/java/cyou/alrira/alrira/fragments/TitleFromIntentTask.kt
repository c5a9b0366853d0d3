/*
 * Turns a file URI from an intent into the title, executable path and icon of
 * fragment.intentGameEntry. It resolves the URI to a path, and if that fails it shows an error
 * dialog and sets success to false. Otherwise it reads a title from the first known engine config
 * file found beside the file. Results are written to the fragment, and nothing is returned.
 */
package cyou.alrira.alrira.fragments

import android.content.Context
import android.net.Uri
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.GameUtils
import cyou.alrira.alrira.utilities.LogUtils
import dialogs.SafeDialog
import java.io.File
import kotlin.jvm.internal.Ref

class TitleFromIntentTask(
    private val fragment: LauncherFragment,
    private val uri: Uri,
    private val success: Ref.BooleanRef,
    private val progressDialog: Ref.ObjectRef<MaterialDialog>,
    private val context: Context
) {
    fun run() {
        // Any exception during resolution is treated the same as a missing path.
        val filePath = try {
            GameUtils.getRealPathFromUri(fragment.requireContext(), uri)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // The dialog is built on the UI thread, while success is set on the calling thread. This
        // is the only path in the task that sets success.
        if (filePath.isNullOrBlank()) {
            fragment.requireActivity()
                .runOnUiThread {
                    progressDialog.element.dismiss()
                    val dialog = SafeDialog(context)
                    dialog.message(R.string.file_path_not_found)
                    dialog.positiveButton(R.string.close)
                    dialog.show()
                }
            success.element = false
            return
        }

        LogUtils.logMessage("File path = $filePath")

        if (filePath.isBlank()) {
            return
        }

        val sanitizedFilePath = filePath.removePrefix("file://")

        val file = File(sanitizedFilePath)

        val title = try {

            // The first file that exists wins, checked in this order, and a null from
            // readGameTitle becomes an empty string. For example, Game.exe with Game.ini beside it
            // takes its title from Game.ini, even if data/System.json also exists. When none of
            // the files exist, the name of the file's folder is used.
            when {
                // RPG Maker
                File("${file.parent}${File.separator}${file.nameWithoutExtension}.ini").exists() -> FileUtils.readGameTitle(
                    File("${file.parent}${File.separator}${file.nameWithoutExtension}.ini")
                ) ?: ""
                File("${file.parent}${File.separator}www/data/System.json").exists() -> FileUtils.readGameTitle(
                    File("${file.parent}${File.separator}www/data/System.json")
                ) ?: ""
                File("${file.parent}${File.separator}data/System.json").exists() -> FileUtils.readGameTitle(
                    File("${file.parent}${File.separator}data/System.json")
                ) ?: ""

                // Ren'py
                File("${file.parent}${File.separator}game/options.rpy").exists() -> FileUtils.readGameTitle(
                    File("${file.parent}${File.separator}game/options.rpy")
                ) ?: ""

                // KiriKiri
                File("${file.parent}${File.separator}data/system/Config.tjs").exists() -> FileUtils.readGameTitle(
                    File("${file.parent}${File.separator}data/system/Config.tjs")
                ) ?: ""

                else -> file.parentFile.name ?: ""
            }
        } catch (e: Exception) {
            // Any failure while reading leaves the title empty instead of stopping the task.
            Log.d("Warning", Log.getStackTraceString(e))
            ""
        }
        // When intentGameEntry is null, none of these values are stored. Ren'Py and KiriKiri
        // titles come with the space after their "=".
        fragment.intentGameEntry?.title = title.trim()
        fragment.intentGameEntry?.executable = file.absolutePath

        // An icon that is not found is stored as an empty string.
        fragment.intentGameEntry?.icon = FileUtils.findGameIcon(file)?.absolutePath ?: ""
    }

}
