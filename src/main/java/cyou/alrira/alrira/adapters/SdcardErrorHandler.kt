/*
 * A coroutine exception handler that ignores the exception it receives and shows a SafeDialog
 * saying the SD card is not supported. The dialog's OK button only closes it. The view is held
 * only to supply the dialog's context.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import cyou.alrira.alrira.R
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import dialogs.SafeDialog

class SdcardErrorHandler(val view: View) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SafeDialog(view.context).apply {
            message(R.string.sdcard_not_supported)
            positiveButton(R.string.ok) { }
        }.show()
    }
}
