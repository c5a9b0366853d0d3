package cyou.alrira.alrira.fragments

import kotlin.jvm.internal.Ref

/**
 * Action 0 calls refreshAdapterAndDismiss; every other value calls refreshListAndDismiss.
 */
class CatalogFilterRunnable(
    private val fragment: CatalogListFragment,
    private val ref: Ref.ObjectRef<Any?>,
    private val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0 -> refreshAdapterAndDismiss(fragment, ref)
            else -> refreshListAndDismiss(fragment, ref)
        }
    }
}
