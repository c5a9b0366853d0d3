/*
 * Runs one of three deferred UI actions chosen by kind, casting first and second to the types that
 * action needs. The actions are opening a file-manager entry, showing a game's patch dialog, or
 * closing a progress dialog and reporting an install error. The secondary constructor always
 * builds kind 0.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import java.io.File
import java.io.Serializable
import kotlin.jvm.internal.Ref

/**
 * first and second must match the casts for kind, or run throws ClassCastException; kind 0 accepts
 * a null file.
 */
class DeferredTask(val first: Any?, val second: Serializable?, val context: Context, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val adapter = first as FileManagerAdapter
                val file = second as File?
                openEntry(adapter, context, file)
            }
            1 -> {
                val adapter = first as GameListAdapter
                val game = second as Ref.ObjectRef<*>
                showPatchDialogCallback(adapter, game, context)
            }
            else -> {
                val dialog = first as MaterialDialog
                // A null error skips the message; the dialog is dismissed either way.
                val error = second as Throwable?
                dialog.dismiss()
                if (error != null) {
                    SafeDialog(context).show {
                        message(R.string.installing_error)
                        positiveButton(R.string.ok, click = DialogActionDispatcher(1))
                    }
                }
            }
        }
    }

    constructor(adapter: FileManagerAdapter, context: Context, file: File) : this(adapter, file, context, 0)
}
