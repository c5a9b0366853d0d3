package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

/**
 * Action 0 ends SortApplyTask and every other value SortCheckboxTask, each through its task's
 * refreshAdapterAndDismiss.
 */
class CatalogFilterRunnable(
    private val fragment: CatalogListFragment,
    private val ref: Ref.ObjectRef<MaterialDialog?>,
    private val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0 -> SortApplyTask.refreshAdapterAndDismiss(fragment, ref)
            else -> SortCheckboxTask.refreshAdapterAndDismiss(fragment, ref)
        }
    }
}
