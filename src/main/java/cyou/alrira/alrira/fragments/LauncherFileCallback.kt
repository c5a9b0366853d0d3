/*
 * Acts as the callback of file chooser and input dialogs around archive import, picking its work
 * by actionId. Action 1 records the chosen path in tempIcon and then either asks for a password,
 * reports unsupported protection or goes straight to processArchive. Action 0 sizes a zip and
 * starts InstallerActivity on it when the free space suffices. Other actions store the typed text
 * in tempId.
 */
package cyou.alrira.alrira.fragments

import android.content.Intent
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import cyou.alrira.alrira.R
import cyou.alrira.alrira.installer.InstallerActivity
import cyou.alrira.alrira.joidec.JoiDec
import cyou.alrira.alrira.utilities.FileUtils
import dialogs.SafeDialog
import java.io.File
import net.lingala.zip4j.ZipFile

// Receives a chosen archive (actions 0 and 1) or the typed archive password (other actions).
class LauncherFileCallback(
    private val fragment: LauncherFragment,
    private val actionId: Int
) : Function2<MaterialDialog, Any, Unit> {
    override fun invoke(dialog: MaterialDialog, value: Any) {
        when (actionId) {
            1 -> {
                val file = value as File
                val path = file.absolutePath
                fragment.tempIcon = path
                when {
                    // A protected zip gets the password dialog; a protected archive of any other
                    // extension gets an error dialog instead.
                    JoiDec.hasPassword(path) -> {
                        if (file.extension.lowercase() == "zip") {
                            MaterialDialog(fragment.requireContext()).show {
                                message(res = R.string.please_enter_the_password)
                                // The typed password reaches this class with action 2 and is
                                // stored in tempId. Apply then continues through
                                // LauncherDialogCallback.
                                input(callback = LauncherFileCallback(fragment, 2))
                                positiveButton(R.string.apply, click = LauncherDialogCallback(fragment, 2))
                            }
                        } else {
                            MaterialDialog(fragment.requireContext()).show {
                                title(R.string.error)
                                message(res = R.string.protection_unsupported)
                                positiveButton(R.string.OK)
                            }
                        }
                    }

                    else -> fragment.processArchive()
                }
            }

            0 -> {
                val file = value as File
                // Sums the uncompressed sizes of all entries: for entries of 3 MB and 5 MB the
                // free space check below asks for 8 MB.
                var size = 0L

                try {
                    val archive = ZipFile(file)
                    val files = archive.getFileHeaders()
                    files.forEach { fileHeader ->
                        size += fileHeader.uncompressedSize
                    }

                } catch (e: Exception) {
                    dialog.dismiss()
                    SafeDialog(fragment.requireContext()).show {
                        title(R.string.error)
                        message(R.string.message_invalid_file)
                        positiveButton(R.string.OK)
                    }
                    return
                }

                if (FileUtils.hasEnoughFreeSpace(size)) {
                    // InstallerActivity receives the archive as a file URI in the intent data.
                    val intent = Intent(fragment.requireContext(), InstallerActivity::class.java)
                    intent.data = Uri.fromFile(file)
                    fragment.startActivity(intent)
                } else {
                    MaterialDialog(fragment.requireContext()).show {
                        message(res = R.string.error_insufficient_space)
                        positiveButton(R.string.OK)
                    }
                }
            }

            else -> {
                // The value must be a CharSequence here, as the input dialog passes its typed
                // text.
                fragment.tempId = (value as CharSequence).toString()
            }
        }

        return Unit
    }
}
