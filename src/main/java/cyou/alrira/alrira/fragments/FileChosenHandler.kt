/*
 * Handles a file picked in a chooser dialog, and the integer mode decides how the pick is used.
 * Mode 0 fills the fragment's shared gameEntry from a chosen executable, takes its title and icon
 * from files around it, and then shows the entry dialog. Mode 1 treats the file as a zip archive,
 * checks free space against its total uncompressed size and passes it to LauncherUtils.addGame.
 * Other modes set the entry's icon and reopen the icon dialog. Modes 0 and 1 expect a
 * MaterialDialog as target, and the other modes expect a Context.
 */
package cyou.alrira.alrira.fragments

import android.content.Context
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import dialogs.SafeDialog
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader
import java.io.File

class FileChosenHandler(private val fragment: LauncherFragment, private val target: Any, private val mode: Int) :
    Function2<MaterialDialog, File, Unit> {
    /**
     * This constructor fixes mode 1, the archive import path.
     */
    constructor(target: MaterialDialog, fragment: LauncherFragment) : this(fragment, target, 1)

    override fun invoke(dialog: MaterialDialog, file: File) {
        when (mode) {
            0 -> {
                // A picked directory is ignored and leaves the entry unchanged.
                if (file.isFile) {
                    val entry = fragment.gameEntry;
                    // This path is replaced by absolutePath below once the title lookup is done.
                    entry.executable = file.path

                    try {
                        val ini = File(file.parent + File.separator + file.nameWithoutExtension + ".ini")
                        val map = File(file.parent + File.separator + "www/data/System.json")
                        val carbon = File(file.parent + File.separator + "data/System.json")
                        val rpg = File(file.parent + File.separator + "game/options.rpy")
                        val wolf = File(file.parent + File.separator + "data/system/Config.tjs")

                        // The candidate files are checked in this fixed order and the first one
                        // that exists wins; for /g/Game.exe, /g/Game.ini beats
                        // /g/www/data/System.json. If none exists, the parent folder's name is
                        // used, and a null title from readGameTitle becomes an empty string.
                        entry.title = when {
                            ini.exists() -> FileUtils.readGameTitle(ini)
                            map.exists() -> FileUtils.readGameTitle(map)
                            carbon.exists() -> FileUtils.readGameTitle(carbon)
                            rpg.exists() -> FileUtils.readGameTitle(rpg)
                            wolf.exists() -> FileUtils.readGameTitle(wolf)
                            else -> file.parentFile.name
                        }?.trim() ?: ""

                    } catch (ex: Exception) {
                        // A failure here is only logged; the title keeps its earlier value, and
                        // the icon and path are still filled in.
                        Log.d("Warning", Log.getStackTraceString(ex))
                    }

                    entry.executable = file.absolutePath

                    val customIcon = FileUtils.findGameIcon(file)

                    // An empty string marks an entry that has no custom icon.
                    entry.icon = customIcon?.absolutePath ?: ""

                    Log.d("SimpleGameEntry", entry.toString())

                    fragment.showGameEntryDialog((target as MaterialDialog).context)
                }
            }
            1 -> {
                val dialog = target as MaterialDialog

                // This sums the uncompressed size of every entry, so entries of 3 MB and 5 MB need
                // 8 MB. The space check uses that total, not the archive's own size.
                var sizeRequired = 0L

                try {
                    val zipFile = ZipFile(file)

                    for (fileHeader: FileHeader in zipFile.fileHeaders) {
                        sizeRequired += fileHeader.uncompressedSize
                    }
                } catch (ex: Exception) {
                    // An archive that cannot be read closes the chooser and shows an error instead
                    // of starting the import.
                    dialog.dismiss()

                    SafeDialog(fragment.requireContext())
                        .title(R.string.error_title)
                        .message(R.string.archive_reading_error)
                        .positiveButton(R.string.ok)
                        .show()
                    return
                }

                if (FileUtils.hasEnoughFreeSpace(sizeRequired)) {
                    // The archive is opened a second time for the import, and LauncherActionTask
                    // mode 3 is handed to addGame together with the list view.
                    LauncherUtils.addGame(
                        fragment.requireContext(),
                        fragment.gListView,
                        ZipFile(file),
                        LauncherActionTask(fragment, 3)
                    )
                } else {
                    MaterialDialog(fragment.requireContext())
                        .message(R.string.insufficient_space_message)
                        .positiveButton(R.string.ok)
                        .show()
                }
            }
            else -> {
                if (file.isFile) {
                    // In the fallback mode the chosen file becomes the icon path; directories are
                    // ignored.
                    fragment.gameEntry.icon = file.path

                    dialog.dismiss()

                    // Here target must be a Context, since it is used to reopen the icon dialog.
                    fragment.showIconDialog(target as Context)
                }
            }
        }
    }
}
