/*
 * A Runnable that acts on the add-game dialog, picked by kind. Kind 0 shows an error snackbar, and
 * kind 1 dismisses the dialog and shows a snackbar. Any other kind closes the dialog.
 */
package cyou.alrira.alrira.fragments;

import com.afollestad.materialdialogs.MaterialDialog;

public final class DialogDismissTask implements Runnable {
    public final int kind;
    public final MaterialDialog dialog;
    public final LauncherFragment fragment;

    public DialogDismissTask(MaterialDialog materialDialog, LauncherFragment launcherFragment, int i) {
        this.kind = i;
        this.dialog = materialDialog;
        this.fragment = launcherFragment;
    }

    @Override
    public final void run() {
        // Kind 1 is checked first, then any nonzero value, so kinds such as 2 or -1 go to
        // closeDialog and only exactly 0 reaches the error snackbar.
        if (this.kind == 1) {
            LauncherFragment$showAddGameDialogScoped$2$1.dismissAndShowSnackbar(this.dialog, this.fragment);
        } else if (this.kind != 0) {
            LauncherFragment$showAddGameDialogScoped$2$1.closeDialog(this.dialog, this.fragment);
        } else {
            LauncherFragment$showAddGameDialog$4$2.showErrorSnackbar(this.dialog, this.fragment);
        }
    }
}
