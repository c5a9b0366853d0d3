/*
 * Sorts the adapter's items in place by the chosen order, matched against the labels of the
 * sorting string array. A null choice falls back to the saved catalogSort preference, which
 * defaults to the first label. A value that matches no label leaves the order unchanged, and
 * onDone runs in every case.
 */
package cyou.alrira.alrira.adapters

import android.content.Context

import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R

fun CatalogListItemAdapter.sortItems(
    context: Context,
    sorting: String?,
    onDone: () -> Unit
) {
    val sortingArray =
        context.resources.getStringArray(R.array.catalog_sorting).asList()
    val sorting1 =
        sorting ?: AlriRa.mProperties.app.getString("catalogSort", sortingArray[0])

    when (sorting1) {
        sortingArray[0] ->
            if (items.size > 1)
                items.sortByDescending { it.time }
        sortingArray[1] ->
            if (items.size > 1)
                items.sortBy { it.publisher }
        sortingArray[2] ->
            if (items.size > 1)
                // This throws if any item's updated value is null.
                items.sortByDescending { it.updated!! }
        sortingArray[3] ->
            if (items.size > 1)
                items.sortBy { it.title }
        sortingArray[4] ->
            if (items.size > 1)
                items.sortByDescending { it.title }
        sortingArray[5] ->
            if (items.size > 1)
                items.sortBy { it.rating }
        sortingArray[6] ->
            if (items.size > 1)
                items.sortByDescending { it.rating }
        sortingArray[7] ->
            if (items.size > 1)
                // Kotlin's sortBy places null selector values first.
                items.sortBy { it.status?.toDouble() }
    }

    onDone()
}
