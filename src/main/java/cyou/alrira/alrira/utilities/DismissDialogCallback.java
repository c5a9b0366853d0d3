/*
 * Runnable that closes the given dialog and then has the RuntimeInstaller show the invalid-file
 * dialog. Type 0 and every other type take identical steps in the same order.
 */
package cyou.alrira.alrira.utilities;

import com.afollestad.materialdialogs.MaterialDialog;

public final class DismissDialogCallback implements Runnable {
    public final RuntimeInstaller callback;
    public final MaterialDialog dialog;
    public final int type;

    public DismissDialogCallback(MaterialDialog safeDialog, RuntimeInstaller runtimeInstaller, int type) {
        this.type = type;
        this.dialog = safeDialog;
        this.callback = runtimeInstaller;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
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
