/*
 * Long-click listener that returns true for every long press, so the press counts as handled and
 * triggers nothing else.
 */
package cyou.alrira.alrira.adapters;

import android.view.View;

public final class ConsumeLongClickListener implements View.OnLongClickListener {
  public ConsumeLongClickListener() {}

  @Override
  public final boolean onLongClick(View view) {
    return true;
  }
}
