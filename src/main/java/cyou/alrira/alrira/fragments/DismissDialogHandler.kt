/*
 * Serves as a coroutine exception handler that, when a coroutine fails, dismisses the dialog held
 * in the shared reference; the actionId picks a branch, and every branch does the same dismissal.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler

class DismissDialogHandler(
    private val dialogRef: Ref.ObjectRef<MaterialDialog?>,
    private val actionId: Int
) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The reference must hold a dialog by the time a failure arrives, or the !! throws inside
        // the handler.
        when (actionId) {
            1 -> {
                dialogRef.element!!.dismiss()
            }

            3 -> {
                dialogRef.element!!.dismiss()
            }

            2 -> {
                dialogRef.element!!.dismiss()
            }

            else -> {
                dialogRef.element!!.dismiss()
            }
        }
    }
}
