/*
 * Maps an integer kind to one of the launcher fragment's dialog steps and runs it as a no-argument
 * callback on a shared dialog reference. Kinds 0 to 3 call the matching helper. Any other kind
 * dismisses the dialog in the reference and shows an extraction error dialog.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import kotlin.jvm.internal.Ref

class LauncherActionDispatcher(
    private val kind: Int,
    private val fragment: LauncherFragment,
    private val dialogRef: Ref.ObjectRef<Any?>,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                showExtractErrorDialog(dialogRef, fragment)
            }
            1 -> {
                showFailureDialog(dialogRef, fragment)
            }
            2 -> {
                showTitledDialog(dialogRef, fragment)
            }
            3 -> {
                refreshAfterDialog(dialogRef, fragment)
            }
            else -> {
                (dialogRef.element as MaterialDialog).dismiss()

                MaterialDialog(fragment.requireContext()).run {
                    title(R.string.extracting_error)
                    message(R.string.error_while_extracting_please_retry)
                    // No handler is attached, so pressing Start only closes this dialog.
                    positiveButton(R.string.start)
                    show()
                }
            }
        }
    }
}
