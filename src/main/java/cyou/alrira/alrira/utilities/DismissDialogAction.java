/*
 * Runnable that dismisses the given dialog and then asks the RuntimeInstaller to show its
 * invalid-file dialog. Both type values do exactly this, and MainThreadExceptionHandler posts it
 * to the main thread.
 */
package cyou.alrira.alrira.utilities;

import com.afollestad.materialdialogs.MaterialDialog;

public final class DismissDialogAction implements Runnable {
    public final RuntimeInstaller callback;
    public final MaterialDialog dialog;
    public final int type;

    public DismissDialogAction(MaterialDialog safeDialog, RuntimeInstaller runtimeInstaller, int type) {
        this.type = type;
        this.dialog = safeDialog;
        this.callback = runtimeInstaller;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Dismissing first closes the old dialog before the invalid-file dialog opens.
                this.dialog.dismiss();
                this.callback.showInvalidFileDialog();
                return;
            default:
                this.dialog.dismiss();
                this.callback.showInvalidFileDialog();
                return;
        }
    }
}
