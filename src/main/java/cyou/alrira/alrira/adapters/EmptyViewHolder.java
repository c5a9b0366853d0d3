/*
 * RecyclerView holder that only wraps an item view, with no state of its own.
 */
package cyou.alrira.alrira.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class EmptyViewHolder extends RecyclerView.ViewHolder {
  public EmptyViewHolder(View view) {
    super(view);
  }
}
