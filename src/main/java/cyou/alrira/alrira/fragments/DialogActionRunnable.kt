/*
 * Runnable that, when run, passes its dialog, fragment and reference to one of two finish
 * handlers, picked by type.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class DialogActionRunnable(
    val dialog: MaterialDialog,
    val fragment: LauncherFragment,
    val ref: Ref.ObjectRef<*>,
    val type: Int
) : Runnable {
    override fun run() {
        // Type 0 picks the showAddGameDialog handler, and any other value, negatives included,
        // picks the scoped one.
        when (type) {
            0 -> {
                `LauncherFragment$showAddGameDialog$4$2`.finish(dialog, fragment, ref)
            }
            else -> {
                `LauncherFragment$showAddGameDialogScoped$2$1`.finish(dialog, fragment, ref)
            }
        }
    }
}
