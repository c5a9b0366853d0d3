/*
 * Catches uncaught failures of an extraction coroutine and posts the matching ArchiveDialogAction
 * to the main thread, sharing the same dialog reference. Kind 0 prints the stack trace and posts
 * the retry dialog. Other kinds post the snackbar step only while the fragment is added and
 * visible, and log the stack trace whether or not it was posted.
 */
package cyou.alrira.alrira.fragments

import android.util.Log
import cyou.alrira.alrira.utilities.LogUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.jvm.internal.Ref

class ExtractErrorHandler(
    private val kind: Int,
    private val fragment: LauncherFragment,
    private val ref: Ref.ObjectRef<Any?>,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (kind) {
            0 -> {
                exception.printStackTrace()
                fragment.postOnMainThread(ArchiveDialogAction(0, fragment, ref))
            }
            else -> {
                if (fragment.isAdded && fragment.isVisible) {
                    fragment.postOnMainThread(ArchiveDialogAction(1, fragment, ref))
                }
                LogUtils.logMessage("Could not extract file. ${Log.getStackTraceString(exception)}")
            }
        }
    }
}
