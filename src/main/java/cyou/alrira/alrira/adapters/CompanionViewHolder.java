/*
 * RecyclerView holder with no state beyond its item view, plus a static CompanionViewHolderHelper
 * instance created once when the class loads.
 */
package cyou.alrira.alrira.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class CompanionViewHolder extends RecyclerView.ViewHolder {
  public static final CompanionViewHolderHelper Companion = new CompanionViewHolderHelper();

  public CompanionViewHolder(View view) {
    super(view);
  }
}
