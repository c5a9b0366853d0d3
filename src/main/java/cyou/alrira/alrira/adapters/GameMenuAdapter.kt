/*
 * Shows a fixed list of menu entries, each a GameMenuItem whose title and text are string resource
 * ids. A tap goes through ItemClickListener with kind 0, which passes the item's title id to the
 * listener given at construction.
 */
package cyou.alrira.alrira.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.GameMenuItem
import cyou.alrira.alrira.utilities.FocusBackgroundListener

class GameMenuAdapter(private val items: ArrayList<GameMenuItem>, val listener: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as PlainViewHolder
        val item = items[position]

        val title =
            holder.itemView.findViewById<MaterialTextView>(R.id.item_game_menu_title)
        val text =
            holder.itemView.findViewById<MaterialTextView>(R.id.item_game_menu_text)

        // title and text are resource ids, so they are resolved here with the row's context rather
        // than stored as strings.
        title.text = holder.itemView.context.resources.getString(item.title)
        text.text = holder.itemView.context.resources.getString(item.text)

        holder.itemView.setOnClickListener(ItemClickListener(this, 0, item))
        // The menu background is set first and replaced on leanback devices. There rows get the
        // card border and a focus listener instead.
        holder.itemView.setBackgroundResource(R.drawable.menu_item_borders)

        if (AlriRa.isLeanback) {
            holder.itemView.setBackgroundResource(R.drawable.game_card_borders)
            holder.itemView.onFocusChangeListener =
                FocusBackgroundListener(1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.item_game_menu, parent, false)
        return PlainViewHolder(view)
    }
}
