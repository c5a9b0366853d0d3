/*
 * Binds a RecyclerView of catalog rows in one of two modes fixed at construction. In mode 0 every
 * item is an image path string shown in a header row. In any other mode every item is a GameEntry
 * shown with its cover, title and developer. onCreateViewHolder and onBindViewHolder both switch
 * on the constructor's viewType, so they must agree on the holder class for the casts in binding
 * to succeed. Images load asynchronously through Coil's shared loader, from a URL made of the
 * holder's catalogUrl, a slash and the item's path.
 */
package cyou.alrira.alrira.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.GameEntry

class CatalogAdapter(private val items: List<Any>, private val viewType: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        when (viewType) {
            0 -> return items.size
            else -> return items.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Dispatches on the adapter-wide viewType, not on a per-position type, so every row of one
        // adapter is bound the same way and all items must be of the matching class.
        when (viewType) {
            0 -> {
                holder as CatalogHeaderViewHolder
                val u = items[position] as String

                holder.itemView.context
                val c = holder.itemView.findViewById<AppCompatImageView>(R.id.item_catalog_header_image)

                if (c != null) {
                    // For an item "banners/top.png" the request goes to the holder's catalogUrl
                    // followed by "/banners/top.png"; the path is appended as it stands.
                    val url = "${holder.catalogUrl}/$u";
                    val loader = Coil.imageLoader(c.context)
                    val request =
                        ImageRequest.Builder(c.context)
                    request.data(url)
                    request.target(c)
                    // enqueue returns at once, and Coil sets the drawable on the target view when
                    // the load finishes.
                    loader.enqueue(request.build())
                }
            }

            else -> {
                holder as CatalogItemViewHolder
                val e = items[position] as GameEntry
                val context = holder.itemView.context
                val cover = holder.itemView.findViewById<AppCompatImageView>(R.id.item_catalog_image)
                val title = holder.itemView.findViewById<TextView>(R.id.item_catalog_title)
                val developer = holder.itemView.findViewById<TextView>(R.id.item_catalog_developer)

                if (cover != null) {
                    val url = "${holder.catalogUrl}/${e.cover}";
                    val loader = Coil.imageLoader(cover.context)
                    val request =
                        ImageRequest.Builder(cover.context)
                    request.data(url)
                    request.target(cover)
                    loader.enqueue(request.build())
                }

                title?.text = e.title
                developer?.text = e.developer

                Log.d("Catalog", "Item: ${e.title}")

                // The listener is replaced on every bind, so a recycled row acts on the entry it
                // currently shows.
                holder.itemView.setOnClickListener(
                    CatalogClickListener(
                        context,
                        e,
                        0
                    )
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        // The type argument is ignored, and the layout comes from the constructor's viewType.
        return when (viewType) {
            0 -> {
                val inflater = LayoutInflater.from(parent.context)
                val view: View = inflater.inflate(R.layout.item_catalog_header, parent, false)
                CatalogHeaderViewHolder(view)
            }

            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val view: View = inflater.inflate(R.layout.item_catalog, parent, false)
                CatalogItemViewHolder(view)
            }
        }
    }
}
