/*
 * Closes the progress dialog when decryption finishes, then shows a success or failure dialog
 * chosen by a shared boolean flag that the decryption step, such as decryptGame, sets before this
 * runs.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import dialogs.MaterialDialogBuilder
import kotlin.jvm.internal.Ref

// Completion handler for decryption task. Shows success/fail dialog accordingly.
private class DecryptResultHandler(
    private val decryptDialog: MaterialDialog,
    private val decrypt: Ref.BooleanRef,
    private val view: View
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        decryptDialog.dismiss()
        // The throwable is not read, so a false flag, including one never set, shows the failure
        // message.
        if (decrypt.element) {
            val builder = MaterialDialogBuilder(view.context)
            builder.title(R.string.decrypt)
            builder.message(R.string.decrypt_success)
            // Each OK button dismisses its own dialog.
            builder.positiveButton(R.string.ok, click = { builder.dismiss() })
            builder.show()
        } else {
            val builder = MaterialDialogBuilder(view.context)
            builder.title(R.string.decrypt)
            builder.message(R.string.decrypt_fail)
            builder.positiveButton(R.string.ok, click = { builder.dismiss() })
            builder.show()
        }
    }
}
