/*
 * Touch listener that consumes only move gestures. onTouch returns true for ACTION_MOVE (action
 * value 2), so the move never reaches the view's own handling, and returns false for every other
 * action. Both type cases act the same.
 */
package cyou.alrira.alrira.html;

import android.view.MotionEvent;
import android.view.View;

public final class MoveTouchListener implements View.OnTouchListener {
    public final int type;

    public MoveTouchListener(int type) {
        this.type = type;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.type) {
            case 0:
                int htmlTimeout = HTMLActivity.DEFAULT_TIMEOUT;
                // Consume move events
                return event.getAction() == 2;
            default:
                return event.getAction() == 2;
        }
    }
}
