package cyou.alrira.alrira.fragments

import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.RuntimeInstaller
import cyou.alrira.alrira.utilities.FileUtils
import java.io.File

/**
 * The settings screen's "delete RTPs" button: param1 is the button and param2 the list of engine
 * types whose runtime directories are deleted.
 */
class ListActionClickListener(
    private val fragment: Fragment,
    private val param1: Any,
    private val param2: Any,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val downloadButton = param1 as Button
        val engineTypes = param2 as List<String>
        (fragment as SettingsFragment).let {
            // The snackbar is shown before any deletion. The loop below runs on the
            // calling thread.
            LauncherUtils.showSnackbar(
                it.requireContext(),
                downloadButton.rootView,
                R.string.download_start
            )
            for (engineType in engineTypes) {
                val installer =
                    RuntimeInstaller(
                        it.requireContext(),
                        engineType,
                    )
                // A failure for one engine type is swallowed, so the remaining types are
                // still processed.
                try {
                    val destinationDirStr = installer.getRuntimeDir()
                    val destinationDir = File(destinationDirStr)

                    // Only an existing directory is deleted, and a missing one is not an
                    // error.
                    if (destinationDir.exists()) {
                        FileUtils.deleteRecursively(destinationDir)
                    }
                } catch (_: Exception) {}
            }
        }
    }
}
