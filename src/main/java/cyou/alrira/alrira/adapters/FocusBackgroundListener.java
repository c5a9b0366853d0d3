/*
 * Swaps a view's background between two drawable resources whenever it gains or loses focus, one
 * drawable per state.
 */
package cyou.alrira.alrira.adapters;

import android.view.View;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {
  public FocusBackgroundListener() {}

  @Override
  public final void onFocusChange(View view, boolean hasFocus) {
    if (hasFocus) {
      view.setBackgroundResource(2131230860);
    } else {
      view.setBackgroundResource(2131231076);
    }
  }
}
