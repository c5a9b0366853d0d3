/*
 * Filters the autocomplete list in two steps. performFiltering runs on the Filter's worker thread
 * and builds the matches. publishResults then runs on the UI thread, stores the matches in the
 * adapter's currentEntries and redraws the dropdown.
 */
package cyou.alrira.alrira.adapters

import android.util.Log
import android.widget.Filter
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.GameUtils

class GameTitleFilter(private val adapter: GameTitleAdapter) : Filter() {
    override fun performFiltering(query: CharSequence?): FilterResults {
        val t = adapter.allEntries

        val q = query?.toString()
        val f = FilterResults()

        val result = if (q.isNullOrEmpty()) {
            // A null or empty query shows a copy of every entry.
            t.toMutableList()
        } else {
            val ms = System.currentTimeMillis()
            val r = GameUtils.fuzzySearch(q, t)

            // Only entries scored below 0.35 are kept, so a score of 0.2 stays and 0.5 is dropped;
            // their order follows the map returned by fuzzySearch.
            val e = r.filter { x -> x.value < 0.35 }
                .map { x -> x.key }
                .toMutableList()

            val me = System.currentTimeMillis()
            Log.d("GameTitleAdapter", "AutoComplete took: ${me - ms} millis.")

            e
        }

        f.values = result;

        return f
    }

    override fun publishResults(query: CharSequence?, fr: FilterResults?) {
        val v = fr?.values as MutableList<GameEntry>;
        adapter.currentEntries = v
        adapter.notifyDataSetChanged()
    }
}
