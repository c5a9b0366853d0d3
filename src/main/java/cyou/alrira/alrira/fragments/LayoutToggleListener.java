/*
 * A click handler that swaps which of two layouts is shown. Kind 0 hides the first layout and
 * shows the second; any other kind does the reverse.
 */
package cyou.alrira.alrira.fragments;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class LayoutToggleListener implements View.OnClickListener {
    public final int kind;
    public final ConstraintLayout firstLayout;
    public final ConstraintLayout secondLayout;

    public LayoutToggleListener(ConstraintLayout firstLayout, ConstraintLayout secondLayout, int kind) {
        this.kind = kind;
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
    }

    @Override
    public final void onClick(View view) {
        if (this.kind != 0) {
            // 0 and 8 are View.VISIBLE and View.GONE. GONE also frees the hidden layout's space,
            // so the visible one can take its place.
            this.firstLayout.setVisibility(0);
            this.secondLayout.setVisibility(8);
            return;
        }
        this.firstLayout.setVisibility(8);
        this.secondLayout.setVisibility(0);
    }
}
