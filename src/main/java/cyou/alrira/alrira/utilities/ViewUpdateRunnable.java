package cyou.alrira.alrira.utilities;

import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;

public final class ViewUpdateRunnable implements Runnable {
    public final KeyEvent.Callback view;
    public final int type;

    public ViewUpdateRunnable(KeyEvent.Callback callback, int type) {
        this.type = type;
        this.view = callback;
    }

    /**
     * The type fixes the expected view class: 0 a dialog (dismissed), 1 a RelativeLayout, others a
     * ProgressBar. A mismatch throws ClassCastException.
     */
    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ((MaterialDialog) this.view).dismiss();
                return;
            // 8 is View.GONE, which hides the view and frees its layout space.
            case 1:
                ((RelativeLayout) this.view).setVisibility(8);
                return;
            default:
                ((ProgressBar) this.view).setProgress(0);
                return;
        }
    }
}
