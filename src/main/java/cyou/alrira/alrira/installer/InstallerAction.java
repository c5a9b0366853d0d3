/*
 * Runnable that runs one installer-screen step on the given activity, chosen by type. Type 0 hides
 * the install buttons and any other type shows the completed state, both through the
 * InstallerActivity$onCreate$1$1 helpers.
 */
package cyou.alrira.alrira.installer;

public final class InstallerAction implements Runnable {
    public final InstallerActivity activity;
    public final int type;

    public InstallerAction(InstallerActivity installerActivity, int type) {
        this.type = type;
        this.activity = installerActivity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                InstallerActivity$onCreate$1$1.hideInstallButtons(this.activity);
                return;
            default:
                InstallerActivity$onCreate$1$1.showCompleted(this.activity);
                return;
        }
    }
}
