/*
 * Completion handler for decryption that closes the progress dialog, then reports success or
 * failure from the shared flag.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import dialogs.MaterialDialogBuilder
import kotlin.jvm.internal.Ref

internal class DecryptResultCallback(
  private val decryptDialog: MaterialDialog,
  private val decrypt: Ref.BooleanRef,
  private val view: View
) : Function1<Throwable?, Unit> {
  override fun invoke(e: Throwable?) {
    decryptDialog.dismiss()

    // The Throwable is never checked, so the outcome depends only on the flag; an action that
    // failed before assigning it reports whatever the flag already held.
    if (decrypt.element) {
      MaterialDialogBuilder(view.context).show {
        title(R.string.decrypt)
        message(R.string.decrypt_success)
        positiveButton(R.string.ok) { dismiss() }
      }
    } else {
      MaterialDialogBuilder(view.context).show {
        title(R.string.decrypt)
        message(R.string.decrypt_fail)
        positiveButton(R.string.ok) { dismiss() }
      }
    }
  }
}
