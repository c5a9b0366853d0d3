/*
 * Keeps only the catalog entries whose semicolon-separated prefixes include every selected
 * category, mapping the first six labels of the category string array to prefix tags. An empty
 * selection returns before onDone runs.
 */
package cyou.alrira.alrira.adapters

import android.content.Context

import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.GameEntry

fun CatalogListItemAdapter.filterByType(
    context: Context,
    typesArray: List<String>,
    onDone: () -> Unit
) {
    val prefixesMap = with(context.resources.getStringArray(R.array.catalog_categories).asList()) {
        mapOf(
            this[0] to "Ren'Py",
            this[1] to "RPGM",
            this[2] to "HTML",
            this[3] to "Flash",
            this[4] to "VN",
            this[5] to "Completed"
        )
    }

    // A label outside the first six maps to null, which no prefix equals, so every entry is then
    // removed.
    val prefixes = typesArray.map { prefixesMap[it] }
    if (prefixes.isEmpty()) return

    val filteredItems = mutableListOf<GameEntry>()

    items.forEach {
        var matched = true
        prefixes.forEach { prefix ->
            if (!it.prefixes.split(";").contains(prefix))
                matched = false
        }
        if (!matched) filteredItems.add(it)
    }

    items.removeAll(filteredItems)

    onDone()
}
