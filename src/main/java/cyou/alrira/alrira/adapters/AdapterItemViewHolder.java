/*
 * RecyclerView holder that wraps an item view and keeps the GameListAdapter passed in at
 * construction.
 */
package cyou.alrira.alrira.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class AdapterItemViewHolder extends RecyclerView.ViewHolder {
  public final GameListAdapter adapter;

  public AdapterItemViewHolder(GameListAdapter gameListAdapter, View view) {
    super(view);
    this.adapter = gameListAdapter;
  }
}
