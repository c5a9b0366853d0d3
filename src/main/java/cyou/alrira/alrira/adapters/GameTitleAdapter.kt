/*
 * Supplies autocomplete suggestions of game entries to a dropdown, showing the title and developer
 * in each row. The full list stays in allEntries, while rows come from currentEntries, which
 * GameTitleFilter replaces after each query. getCount, getItem and getView read only
 * currentEntries, not the base ArrayAdapter's list. Tapping a row writes its title into the given
 * TextInputLayout through ItemClickListener with kind 1.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.GameEntry

class GameTitleAdapter(
    context: Context,
    val inputLayout: TextInputLayout,
    val allEntries: ArrayList<GameEntry>
) :
    ArrayAdapter<GameEntry>(context, R.layout.item_autocomplete, allEntries) {

    /**
     * Starts as the same list as allEntries, so every entry is offered before any filtering; a
     * null value yields zero rows.
     */
    var currentEntries: List<GameEntry>? = allEntries

    /**
     * One filter instance is kept and returned from every getFilter call.
     */
    private val filter = GameTitleFilter(this)

    override fun getFilter(): Filter {
        return filter;
    }

    override fun getCount(): Int {
        return currentEntries?.size ?: 0
    }

    /**
     * getCount is based on currentEntries. Positions past the filtered list return null
     * instead of throwing.
     */
    override fun getItem(position: Int): GameEntry? {
        return try {
            currentEntries?.get(position)
        } catch (e: Exception) {
            null
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View?

        if (convertView == null) {
            val layoutInflator = LayoutInflater.from(context)
            view = layoutInflator.inflate(R.layout.item_autocomplete, parent, false)
        } else {
            // Reuses a recycled row, whose texts and listener are overwritten below.
            view = convertView
        }

        // An out-of-range position gives null, and the row's texts are then set to null.
        val item = try {
            currentEntries?.get(position)
        } catch (e: Exception) {
            null
        }

        val i = view?.findViewById<TextView>(R.id.autocomplete_list_item_title)
        val d = view?.findViewById<TextView>(R.id.autocomplete_list_item_developer)

        i?.text = item?.title
        d?.text = item?.developer

        view?.setOnClickListener(ItemClickListener(this, 1, item))

        return view!!
    }
}
