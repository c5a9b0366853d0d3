/*
 * Runs one of several dialog actions, chosen by the integer mode given at construction, and casts
 * the untyped fragment and target to whatever that branch expects. Mode 0 reacts to a failed
 * extraction. Mode 1 and the fallback branch clear a list on a fragment and then run an update
 * callback. Mode 2 replaces one dialog with a folder chooser, and mode 3 drops the pending intent
 * entry and closes a dialog. Because target is Any, a mode paired with the wrong target or
 * fragment type fails with a ClassCastException only when invoke runs.
 */
package cyou.alrira.alrira.fragments

import android.os.Environment
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import app.AppHelpers
import cyou.alrira.commons.models.getStringSetting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import kotlin.jvm.internal.Ref

class DialogActionHandler(private val fragment: Fragment, private val target: Any, private val mode: Int) : Function1<Any?, Unit> {
    /**
     * This constructor fixes mode 2, so the target is the dialog that the folder chooser replaces.
     */
    constructor(target: SafeDialog, fragment: LauncherFragment) : this(fragment, target, 2)

    override fun invoke(param: Any?) {
        when(mode) {
            0 -> {
                val fragment = fragment as LauncherFragment
                val dialogRef = target as Ref.ObjectRef<Any?>
                // A null param means the extraction succeeded, and this branch then does nothing.
                val error = param as Throwable?

                if (error != null) {
                    error.printStackTrace()

                    // The dialog update (the extraction error, ArchiveDialogAction 0) is posted to
                    // the main thread. Removing what was extracted runs on the IO dispatcher, so
                    // the main thread is not blocked.
                    fragment.postOnMainThread(
                        ArchiveDialogAction(
                            0,
                            fragment,
                            dialogRef
                        )
                    )

                    CoroutineScope(Dispatchers.IO).launch {
                        DeleteExtractedCoroutine(fragment)()
                    }
                }
            }
            1 -> {
                val fragment = fragment as CatalogListFragment
                // The filter's summary text updater
                val update = target as () -> Unit

                // The prefixes are cleared before update() runs so the summary is built from the
                // emptied filter; running them the other way round would show stale text.
                fragment.prefixes.clear()

                update()
            }
            2 -> {
                val dialog = target as SafeDialog
                val fragment = fragment as LauncherFragment

                // The chooser is built from the old dialog's context, so that dialog must still be
                // alive here; it is dismissed only at the end of this branch.
                var fileDialog = dialog.context
                    .let {
                        SafeDialog(it)
                            .title(R.string.choose_folder_title)
                            .negativeButton(
                                R.string.back,
                                click = { MultiActionDialogCallback(4)(it) }
                            )
                            .positiveButton(R.string.choose, click = { MultiActionDialogCallback(5)(it) })
                    }

                // With auto-dismiss off, pressing an action button does not close the chooser, so
                // closing is left to the button callbacks.
                fileDialog.noAutoDismiss()

                // The chooser starts in the defFolder setting, with the external storage root
                // passed as the default. A pick goes to FileChosenHandler mode 0, which fills the
                // fragment's game entry.
                fileDialog.fileChooser(
                    fragment.requireContext(),
                    File(
                        getStringSetting(
                            AppHelpers.getSettings().app,
                            "defFolder",
                            Environment.getExternalStorageDirectory().absolutePath
                        )
                    ),
                    { MultiActionDialogCallback(3)(it) as Boolean },
                    selection = FileChosenHandler(fragment, fileDialog, 0)
                )

                fileDialog.show()

                dialog.dismiss()
            }
            3 -> {
                val fragment = fragment as LauncherFragment
                val dialog = target as MaterialDialog

                // Mode 3 throws away the stored intent entry before closing the dialog it came
                // with.
                fragment.intentGameEntry = null

                dialog.dismiss()
            }
            else -> {
                val fragment = fragment as LauncherFragment
                val update = target as () -> Unit

                // Every mode outside 0–3 lands here and clears the pending items before refreshing
                // the view through update().
                fragment.pendingItems.clear()

                update()
            }
        }
    }
}
