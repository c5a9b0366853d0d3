/*
 * Function object used as a MaterialDialog button callback: on invoke it sends its stored dialog
 * and the dialog it is invoked with to a button handler chosen by type.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog

class DialogCallback(val dialog: MaterialDialog, val type: Int) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        when (type) {
            0 -> {
                `LauncherFragment$showAddGameDialog$4$2`.onButtonClick(dialog, it)
            }
            1 -> {
                `LauncherFragment$showAddGameDialogScoped$2$1`.onButtonClick(dialog, it)
            }
            2 -> {
                `LauncherFragment$showProgressDialog$1$3`.onButtonClick(dialog, it)
            }
            // Type 3, any larger type and any negative type only dismiss the stored dialog, not
            // the argument.
            3 -> {
                dialog.dismiss()
            }
            else -> {
                dialog.dismiss()
            }
        }
    }
}
