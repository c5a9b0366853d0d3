/*
 * RecyclerView holder that wraps an item view and, on construction, stores the string
 * CatalogAPI.at returns for a fixed catalog address.
 */
package cyou.alrira.alrira.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class CatalogItemViewHolder extends RecyclerView.ViewHolder {
  public final String catalogUrl;

  public CatalogItemViewHolder(View view) {
    super(view);
    this.catalogUrl = cyou.alrira.alrira.models.CatalogAPI.at("https://launcher.example/catalog");
  }
}
