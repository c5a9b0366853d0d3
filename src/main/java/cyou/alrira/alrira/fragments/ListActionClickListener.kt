/*
 * Handles list action buttons, with param1 and param2 cast unchecked according to type. Types 0
 * and 1 open multi-choice filter dialogs for the catalog list and the launcher. They preselect the
 * fragment's current prefixes or pendingItems by each entry's index in the param1 array, and pass
 * param2 on to the selection callback and the cancel handler. Any other type runs on the settings
 * screen and deletes the installed runtime directory of each engine type listed in param2.
 */
package cyou.alrira.alrira.fragments

import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.RuntimeInstaller
import cyou.alrira.alrira.utilities.FileUtils
import java.io.File

class ListActionClickListener(
    private val fragment: Fragment,
    private val param1: Any,
    private val param2: Any,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                // indexOf gives -1 for an entry that is not in param1, and that -1 goes into
                // initialSelection unchanged.
                val preselect =
                    (fragment as CatalogListFragment).prefixes.map {
                        (param1 as Array<String>).indexOf(
                            it
                        )
                    }
                MaterialDialog(fragment.requireContext())
                    .apply {
                        listItemsMultiChoice(
                            res = R.array.catalog_filter_options,
                            initialSelection = preselect.toIntArray(),
                            selection = DialogSelectionCallback(fragment, param2, 1)
                        )
                        positiveButton(R.string.ok)
                        negativeButton(R.string.cancel, click = DialogActionHandler(fragment, param2, 1))
                    }
                    .show()
            }
            1 -> {
                val preselect =
                    (fragment as LauncherFragment).pendingItems.map {
                        (param1 as Array<String>).indexOf(
                            it
                        )
                    }

                MaterialDialog(fragment.requireContext())
                    .apply {
                        listItemsMultiChoice(
                            res = R.array.launcher_filter_options,
                            initialSelection = preselect.toIntArray(),
                            selection = DialogSelectionCallback(fragment, param2, 3)
                        )
                        positiveButton(R.string.ok)
                        // The launcher dialog passes mode 3 to the selection callback and mode 4
                        // to the cancel handler, while the catalog dialog passes 1 to both.
                        negativeButton(R.string.cancel, click = DialogActionHandler(fragment, param2, 4))
                    }
                    .show()
            }
            else -> {
                val downloadButton = param1 as Button
                val engineTypes = param2 as List<String>
                (fragment as SettingsFragment).let {
                    LauncherUtils.showSnackbar(
                        it.requireContext(),
                        downloadButton.rootView,
                        R.string.download_start
                    )
                    // A separate RuntimeInstaller is built for each engine type, and its runtime
                    // directory is removed with all its contents only if it exists.
                    for (engineType in engineTypes) {
                        val installer =
                            RuntimeInstaller(
                                it.requireContext(),
                                engineType,
                            )
                        // An exception from resolving or deleting one directory is dropped, so the
                        // remaining engine types are still processed.
                        try {
                            val destinationDirStr = installer.getRuntimeDir()
                            val destinationDir = File(destinationDirStr)

                            if (destinationDir.exists()) {
                                FileUtils.deleteRecursively(destinationDir)
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
        }
    }
}
