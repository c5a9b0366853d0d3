/*
 * A ResultSupplier that changes a progress indicator's mode, picked by kind. Kind 0 resets the
 * indicator; any other kind switches it to indeterminate progress.
 */
package cyou.alrira.alrira.fragments;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import functions.ResultSupplier;

public final class ProgressIndicatorTask implements ResultSupplier {
    public final int kind;
    public final LinearProgressIndicator indicator;

    public ProgressIndicatorTask(LinearProgressIndicator linearProgressIndicator, int i) {
        this.kind = i;
        this.indicator = linearProgressIndicator;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return LauncherFragment$processArchive$2.resetProgressIndicator(this.indicator);
            default:
                return LauncherFragment$processArchive$2.setIndeterminateProgress(this.indicator);
        }
    }
}
