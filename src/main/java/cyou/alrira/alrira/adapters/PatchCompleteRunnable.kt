/*
 * Runs after patching: refreshes the whole game list, dismisses the progress dialog if the holder
 * has one, and shows a completion dialog.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref

internal class PatchCompleteRunnable(
  val adapter: GameListAdapter,
  val dialogRef: Ref.ObjectRef<MaterialDialog?>,
  val ctx: Context
) : Runnable{
  override fun run() {
    adapter.notifyDataSetChanged()
    dialogRef.element?.dismiss()

    SafeDialog(ctx).show {
      title(R.string.patch)
      message(R.string.patch_completed)
      positiveButton(R.string.ok) { dismiss() }
    }
  }
}
