/*
 * Handles two stages of importing a game, picked by actionId. Action 0 follows a first dialog:
 * once the fragment's entry has a title, it closes that dialog and opens a non-cancelable input
 * dialog pre-filled with the entry's version, whose apply goes to FolderChooserAction and whose
 * cancel goes to LauncherDialogCallback. Any other action is an extraction's completion, where p1
 * is the failure or null and dialog is a Ref.ObjectRef.
 */
package cyou.alrira.alrira.fragments

import android.content.Context
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.LogUtils
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref

// Action 0 holds a dialog and a context; other actions hold the references used after extraction.
class FileImportCallback(
    private val fragment: LauncherFragment,
    private val dialog: Any,
    private val activity: Any,
    private val actionId: Int
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (actionId) {
            0 -> {
                // An empty title does nothing here, leaving the first dialog open.
                if (fragment.gameEntry.title.isNotEmpty()) {
                    (dialog as MaterialDialog).dismiss()
                    // A fragment no longer attached skips the second dialog, since requireContext
                    // would throw without a host.
                    if (fragment.isAdded && !fragment.isDetached) {
                        SafeDialog(fragment.requireContext()).show {
                            customView(viewRes = R.layout.link_compat_dialog)
                            val layout = getCustomView().findViewById<TextInputLayout>(R.id.input)
                            // Pre-filled with the entry's version, which the watcher edits.
                            layout.editText?.text?.append(fragment.gameEntry.version)
                            layout.editText?.addTextChangedListener(SearchTextWatcher(fragment, 2))
                            cancelable(false)
                            positiveButton(
                                R.string.apply,
                                click = FolderChooserAction(fragment, activity as Context, 2)
                            )
                            negativeButton(
                                R.string.cancel,
                                click = LauncherDialogCallback(fragment, 4)
                            )
                        }
                    }
                }

                return Unit
            }

            else -> {
                val e = p1 as Throwable?
                if (e != null) {
                    // On failure, DialogRunnable with action 2 is posted first and the error is
                    // logged with its stack trace.
                    fragment.requireActivity().runOnUiThread(
                        DialogRunnable(
                            2,
                            fragment,
                            dialog as Ref.ObjectRef<*>
                        )
                    )
                    LogUtils.logMessage("Could not extract file. " + Log.getStackTraceString(e))
                }
                // Posted on success and failure alike; it runs after any DialogRunnable, as both
                // go through the same UI thread queue in this order.
                fragment.requireActivity().runOnUiThread(
                    GameListRunnable(
                        fragment,
                        dialog,
                        activity, 2
                    )
                )
                return Unit
            }
        }
    }
}
