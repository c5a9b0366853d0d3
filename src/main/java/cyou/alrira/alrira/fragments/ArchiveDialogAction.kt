/*
 * Runs on the main thread once archive extraction has failed. It dismisses the dialog held in the
 * shared reference. Kind 0 then opens a retry dialog whose Start button calls processArchive
 * again, and any other kind shows a short snackbar.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.LauncherUtils
import kotlin.jvm.internal.Ref

class ArchiveDialogAction(
    private val kind: Int,
    private val fragment: LauncherFragment,
    private val dialogRef: Ref.ObjectRef<Any?>,
) : () -> Unit {
    override fun invoke() {
        // The reference must already hold a MaterialDialog; any other value makes this cast throw.
        val dialog = dialogRef.element as MaterialDialog
        when (kind) {
            0 -> {
                dialog.dismiss()
                MaterialDialog(fragment.requireContext()).run {
                    title(R.string.extracting_error)
                    message(R.string.error_while_extracting_please_retry)
                    // Start imports the archive again.
                    positiveButton(R.string.start) { fragment.processArchive() }
                    show()
                }
            }
            else -> {
                dialog.dismiss()
                // requireView throws if the fragment has no view at this point, so callers post
                // this kind only while the fragment is added and visible.
                LauncherUtils.showSnackbar(
                    fragment.requireContext(),
                    fragment.requireView(),
                    R.string.could_not_extract
                )
            }
        }
    }
}
