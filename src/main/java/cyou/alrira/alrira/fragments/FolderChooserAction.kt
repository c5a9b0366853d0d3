/*
 * Opens or closes a file chooser used to pick a game icon, depending on the mode. Mode 0 builds a
 * chooser that starts in the folder of the current gameEntry executable and sends picks to
 * FileChosenHandler mode 2, which sets the icon. Mode 1 dismisses the dialog passed as param and
 * reopens the icon dialog, and other modes only reopen it.
 */
package cyou.alrira.alrira.fragments

import android.content.Context
import android.os.Environment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import java.io.File

class FolderChooserAction(
    private val fragment: LauncherFragment,
    private val context: Context,
    private val mode: Int
) : Function1<Any?, Unit> {
    /**
     * This constructor fixes mode 0, which ignores param.
     */
    constructor(context: Context, fragment: LauncherFragment) : this(fragment, context, 0)

    override fun invoke(param: Any?) {
        when (mode) {
            0 -> {
                var fileDialog = context
                    .let {
                        // Back is wired to mode 1 with this chooser's context, so pressing it
                        // closes the chooser and returns to the icon dialog.
                        SafeDialog(it)
                            .title(R.string.choose_folder_title)
                            .negativeButton(
                                R.string.back,
                                null,
                                FolderChooserAction(fragment, it, 1)
                            )
                            .positiveButton(R.string.choose) { MultiActionDialogCallback(7)(it) }
                    }

                fileDialog.noAutoDismiss()

                fileDialog.fileChooser(
                    fragment.requireContext(), try {
                        // The chooser starts next to the current executable when that file exists.
                        // If it is missing or File throws, the external storage root is used
                        // instead.
                        if (File(fragment.gameEntry.executable).exists()) {
                            File(File(fragment.gameEntry.executable).parent)
                        } else {
                            File(
                                Environment.getExternalStorageDirectory().absolutePath
                                    ?: Environment.getExternalStorageDirectory().absolutePath
                            )
                        }
                    } catch (ex: Exception) {
                        File(Environment.getExternalStorageDirectory().absolutePath)
                    },
                    { MultiActionDialogCallback(6)(it) as Boolean },
                    selection = FileChosenHandler(fragment, context, 2)
                )

                fileDialog.show()
            }
            1 -> {
                // param must be the dialog whose Back button was pressed; it is closed before the
                // icon dialog reopens.
                val materialDialog = (param as MaterialDialog)

                materialDialog.dismiss()

                fragment.showIconDialog(context)
            }
            else -> {
                fragment.showIconDialog(context)
            }
        }
    }
}
