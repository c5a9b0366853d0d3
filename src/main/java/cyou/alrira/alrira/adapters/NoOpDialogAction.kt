/*
 * Provides a dialog button callback that does nothing; the two shared instances differ only in
 * kind, which invoke never reads.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

class NoOpDialogAction(val kind: Int) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        // Intentionally does nothing.
    }

    companion object {
        val noOp = NoOpDialogAction(0)
        val noOpVariant = NoOpDialogAction(1)
    }
}
