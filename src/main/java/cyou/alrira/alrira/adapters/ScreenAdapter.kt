package cyou.alrira.alrira.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.CatalogAPI

/**
 * The screenshot row of CatalogGameFragment: one image per path of the game's ';'-separated
 * screens, fetched from the catalog host like the cover. Blank paths are skipped.
 */
class ScreenAdapter(screens: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val screens = screens.filter { it.isNotBlank() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        BasicViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_screen, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as AppCompatImageView).load(CatalogAPI.at("https://games.example/catalog/${screens[position]}"))
    }

    override fun getItemCount(): Int = screens.size
}
