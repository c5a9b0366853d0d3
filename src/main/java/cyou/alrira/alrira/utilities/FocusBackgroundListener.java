package cyou.alrira.alrira.utilities;

import android.view.View;

import cyou.alrira.alrira.R;

/**
 * Focus listener that swaps a view's background drawable, using bg_player_button_feedback while
 * the view has focus and bg_player_buttons when it loses focus. Both type cases act identically.
 */
public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final int type;

    public FocusBackgroundListener(int type) {
        this.type = type;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.type) {
            case 0:
                // setBackgroundResource replaces whatever background the view had, so losing focus
                // always restores bg_player_buttons, not the view's earlier background.
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.bg_player_button_feedback);
                    return;
                } else {
                    view.setBackgroundResource(R.drawable.bg_player_buttons);
                    return;
                }
            default:
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.bg_player_button_feedback);
                    return;
                } else {
                    view.setBackgroundResource(R.drawable.bg_player_buttons);
                    return;
                }
        }
    }
}
