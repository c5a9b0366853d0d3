/*
 * Supplies the rows of a game catalog list. onCreateViewHolder inflates a catalog row, and
 * onBindViewHolder fills its image, title, version, developer and prefix views from games and
 * makes it clickable. getItemCount reports the size of games. sortGames reorders games in place,
 * using the mode passed in or the one saved in settings, then runs the caller's callback. The
 * adapter sends no change notification itself, so any refresh is up to that callback.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation

import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.GameEntry

import app.AppHelpers
import cyou.alrira.commons.models.getStringSetting
import kotlin.math.roundToInt

class GameAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both lists must be assigned before the RecyclerView asks for a count or binds a row, or an
     * UninitializedPropertyAccessException is thrown. Binding and counting read only games.
     */
    lateinit var games: MutableList<GameEntry>
    lateinit var filteredGames: ArrayList<GameEntry>

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val holder = holder as CatalogFooterViewHolder
        val entry: GameEntry = games[position]
        val context = holder.itemView.context
        // Every view lookup is nullable and checked, so a row layout without one of these IDs
        // simply leaves that field out.
        val gameImage: AppCompatImageView? =
            holder.itemView.findViewById(R.id.catalog_image)
        val gameTitle: TextView? = holder.itemView.findViewById(R.id.catalog_title)
        val gameVersion: TextView? = holder.itemView.findViewById(R.id.catalog_version)
        val gameType: TextView? = holder.itemView.findViewById(R.id.catalog_developer)
        val gameWebVersion: TextView? = holder.itemView.findViewById(R.id.catalog_prefixes)

        if (gameImage != null) {
            // A null cover still builds a URL, ending in "null".
            gameImage.load("${holder.catalogUrl}/${entry?.cover}") {
                memoryCachePolicy(CachePolicy.ENABLED)
                crossfade(false)
                transformations(
                    RoundedCornersTransformation(
                        try {
                            val resourceId =
                                R.dimen::class.java.getDeclaredField("_4sdp").getInt(null)
                            AlriRa.applicationContext.resources.getDimension(resourceId).roundToInt()
                        } catch (_: Exception) {
                            0
                        }.toFloat(),
                    ),
                )
                scale(Scale.FILL)
            }
        }

        if (gameTitle != null) {
            gameTitle.text = entry?.title
        }

        if (gameVersion != null) {
            gameVersion.text = entry?.version
        }

        if (gameType != null) {
            gameType.text = entry?.developer
        }

        if (gameWebVersion != null) {
            // Semicolon-separated prefixes are shown comma-separated; for example, a;b becomes a,
            // b.
            gameWebVersion.text = entry?.prefixes?.replace(";", ", ")
        }

        holder.itemView.setOnClickListener(CatalogClickListener(context, entry, 1))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CatalogFooterViewHolder(
            inflater.inflate(R.layout.item_catalog_row, parent, false),
        )
    }

    override fun getItemCount(): Int {
        return games.size
    }

    fun sortGames(
        context: Context,
        type: String?,
        callback: () -> Unit,
    ) {
        val sortingModes = context.resources.getStringArray(R.array.sort_name_entries).asList()

        // An explicit type takes priority over the catalogSort setting, which itself defaults to
        // the first sort entry.
        val mode =
            type ?: getStringSetting(
                AppHelpers.getSettings().app,
                "catalogSort",
                sortingModes[0],
            )

        // Each sort entry maps to a fixed comparator mode; for example, the third entry uses
        // GameComparator(1). A mode that matches no entry leaves the order as it was. Each
        // comparison reached needs that index in the array, or it throws.
        if (mode == sortingModes[0]) {
            games.sortWith(GameComparator(4))
        } else if (mode == sortingModes[1]) {
            games.sortWith(GameComparator(0))
        } else if (mode == sortingModes[2]) {
            games.sortWith(GameComparator(1))
        } else if (mode == sortingModes[3]) {
            games.sortWith(GameComparator(5))
        } else if (mode == sortingModes[4]) {
            games.sortWith(GameComparator(6))
        } else if (mode == sortingModes[5]) {
            games.sortWith(GameComparator(2))
        } else if (mode == sortingModes[6]) {
            games.sortWith(GameComparator(7))
        } else if (mode == sortingModes[7]) {
            games.sortWith(GameComparator(3))
        }

        // The callback runs whether or not a sort happened.
        callback.invoke()
    }
}
