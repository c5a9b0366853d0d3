package cyou.alrira.alrira.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref

/**
 * The end of the file manager's save job (FileManagerCallback kind 0): on the main thread, the
 * progress dialog closes and FileManagerCallback of this kind tells whether the copy was saved.
 */
class DialogCompletionHandler(val dialog: SafeDialog, val kind: Int, val context: Context) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        val saved = Ref.BooleanRef()
        saved.element = error == null
        Handler(Looper.getMainLooper()).post { FileManagerCallback(kind, dialog, saved, context).invoke(null) }
    }
}
