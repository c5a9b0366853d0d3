/*
 * Acts as a coroutine exception handler that, for any uncaught failure, shows a patch-failure
 * dialog with an okay button, built from the given view's context.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ErrorDialogHandler(val view: View, val kind: Int) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
    override fun handleException(
            context: CoroutineContext,
            exception: Throwable
    ) {
        val context = view.context
        with(
                SafeDialog(context)
        ) {
            message(R.string.patch_apply_fail)
            // Kind 0 picks noOp and every other kind picks noOpVariant; both callbacks do nothing.
            positiveButton(R.string.okay, click = if (kind == 0) NoOpDialogAction.noOp else NoOpDialogAction.noOpVariant)
            show()
        }
    }
}
