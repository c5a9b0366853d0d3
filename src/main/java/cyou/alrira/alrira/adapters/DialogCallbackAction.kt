/*
 * Forwards a MaterialDialog button click, together with its SafeDialog wrapper, to the export
 * dialog's positive or negative handler or to the patch dialog's positive handler; any other kind
 * just dismisses the wrapper.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog
import dialogs.SafeDialog

// kind selects which button action runs for the dialog.
class DialogCallbackAction(val dialog: SafeDialog, val kind: Int) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        when (kind) {
            0 -> `GameListAdapter$showExportDialog$1$1$2`.onPositiveClick(dialog, it)
            1 -> `GameListAdapter$showExportDialog$1$1$2`.onNegativeClick(dialog, it)
            2 -> `GameListAdapter$showPatchDialog$1$1$2`.onPositiveClick(dialog, it)
            else -> dialog.dismiss()
        }
    }

}
