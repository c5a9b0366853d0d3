/*
 * Finishes a background patch or copy job. The two public constructors fix kind and pack their
 * arguments into payload and extra, and run casts them back. Both paths dismiss the progress
 * dialog first. The patch path then shows its message; the copy path shows a failure dialog only
 * when a Throwable was passed.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import java.io.Serializable
import kotlin.jvm.internal.Ref

// kind 0 reports a patch result, kind 1 closes the copy progress dialog.
class DialogUpdateRunnable private constructor(
        val kind: Int,
        val payload: Serializable?,
        val progressDialog: MaterialDialog,
        val context: Context,
        val extra: Any,
) : Runnable {

    /**
     * Kind 1: a null Throwable means the copy succeeded.
     */
    constructor(e: Throwable?, progressDialog: MaterialDialog, context: Context, adapter: FileManagerAdapter) : this(1, e, progressDialog, context, adapter)

    /**
     * Kind 0: the result reference becomes payload and is not read by run, and the message
     * reference becomes extra.
     */
    constructor(resultRef: Ref.ObjectRef<*>, progressDialog: MaterialDialog, messageRef: Ref.ObjectRef<*>, context: Context) : this(0, resultRef, progressDialog, context, messageRef)

    override fun run() {
        when (kind) {
            // Another version's patch result: the message it carries, under the patch title.
            0 -> {
                progressDialog.dismiss()
                SafeDialog(context).show {
                    title(R.string.patch)
                    // The element is converted with a safe-call toString, so a null element passes
                    // null as the text.
                    message(text = (extra as Ref.ObjectRef<*>).element?.toString())
                    positiveButton(R.string.ok)
                }
            }
            else -> {
                val e = payload as Throwable?
                val adapter = extra as FileManagerAdapter
                if (e == null) {
                    progressDialog.dismiss()
                } else {
                    progressDialog.dismiss()
                    val dialog = SafeDialog(context)
                    with(dialog) {
                        message(R.string.new_files_copied_fail)
                        positiveButton(R.string.okay, click = DismissDialogAction(dialog, 3))
                        show()
                    }
                }
                // The folder is listed again whether the job succeeded or failed.
                loadEntries(adapter)
            }
        }
    }

}
