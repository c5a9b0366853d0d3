/*
 * Runnable that dismisses a dialog and then asks the RuntimeInstaller to show a follow-up dialog.
 * Which follow-up dialog is shown depends on type and on whether an error was recorded.
 */
package cyou.alrira.alrira.utilities;

import com.afollestad.materialdialogs.MaterialDialog;

public final class DialogDismissAction implements Runnable {
    public final RuntimeInstaller callback;
    public final MaterialDialog dialog;
    public final Throwable error;
    public final int type;

    public DialogDismissAction(MaterialDialog safeDialog, Throwable error, RuntimeInstaller runtimeInstaller, int type) {
        this.type = type;
        this.dialog = safeDialog;
        this.error = error;
        this.callback = runtimeInstaller;
    }

    @Override
    public final void run() {
        // Each branch dismisses the current dialog before opening the next, so the two are never
        // shown together.
        MaterialDialog safeDialog = this.dialog;
        Throwable error = this.error;
        RuntimeInstaller callback = this.callback;
        switch (this.type) {
            // Type 0 shows the error dialog whether or not error is null.
            case 0:
                safeDialog.dismiss();
                if (error == null) {
                    callback.showErrorDialog();
                    return;
                } else {
                    callback.showErrorDialog();
                    return;
                }
            // Other types show the error dialog when error is null and the invalid-file dialog
            // when an error is present.
            default:
                safeDialog.dismiss();
                if (error == null) {
                    callback.showErrorDialog();
                    return;
                } else {
                    callback.showInvalidFileDialog();
                    return;
                }
        }
    }
}
