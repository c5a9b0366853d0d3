/*
 * Scores each catalog entry against a search query, drops weak matches and orders the rest by
 * score, all in place on the adapter's items. A title that contains the whole query, ignoring
 * case, scores 100. Otherwise each query word takes its best edit-distance ratio against the
 * title's words, and these are averaged, with exact word hits counting 120. Entries below 70 are
 * removed, the rest are sorted highest first, and then onDone runs on the same thread.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.alrira.utilities.GameEntry

import kotlin.math.min
import kotlin.math.roundToInt

fun CatalogListItemAdapter.filterBySearchQuery(
    query: String,
    onDone: () -> Unit
) {
    val fuzzMap: java.util.HashMap<GameEntry, Int> = linkedMapOf()
    items.forEach {
        val ratio: Int
        if (it.title.lowercase().contains(query.lowercase()))
            ratio = 100
        else {
            val titleList = it.title.lowercase().split(" ")
            val queryList = query.lowercase().split(" ")

            var queryItemLength = 0
            val queryItemRatios = linkedMapOf<String, Int>()
            queryList.forEach { queryItem ->
                if (queryItem.isBlank())
                    // Blank words, which come from repeated spaces, are skipped and not counted
                    // toward the average.
                    return@forEach

                queryItemLength += 1

                // Best match of this query word against any word of the title
                var elevatedRatio = 0
                titleList.forEach s@{ titleItem ->
                    if (titleItem.isBlank())
                        return@s

                    val distance: Int

                    if (titleItem == queryItem)
                        distance = 0
                    else if (titleItem.isBlank())
                        distance = queryItem.length
                    else if (queryItem.isBlank())
                        distance = titleItem.length
                    else {
                        // Levenshtein distance, keeping only two rows
                        var cost: Int
                        val m: Int = queryItem.length
                        val n: Int = titleItem.length
                        var price = IntArray(n + 1)
                        var priceNext: IntArray
                        for (i in 0..n)
                            price[i] = i
                        priceNext = IntArray(n + 1)
                        for (i in 1..m) {
                            priceNext[0] = i
                            for (j in 1..n) {
                                cost = if (queryItem[i - 1] == titleItem[j - 1]) 0 else 1
                                priceNext[j] = min(
                                    min(price[j] + 1, priceNext[j - 1] + 1),
                                    price[j - 1] + cost
                                )
                            }
                            val swap = price
                            price = priceNext
                            priceNext = swap
                        }
                        distance = price[n]
                    }

                    // This is the share of the query word left after the edits. A distance above
                    // the word length gives a negative value, which the zero start of
                    // elevatedRatio cuts off. For example, "mage" against "magic" has distance 2,
                    // so (4-2)/4 gives 50.
                    val ratio = (((queryItem.length - distance) / queryItem.length.toFloat()) * 100)
                        .roundToInt()
                    if (ratio > elevatedRatio)
                        elevatedRatio = ratio
                }
                // A repeated query word keeps a single entry here but is counted twice in
                // queryItemLength, so it lowers the average.
                queryItemRatios[queryItem] = elevatedRatio
            }

            // Exact word matches weigh more in the average
            var totalRatio = 0
            queryItemRatios.values.sortedDescending()
                .subList(0, min(queryItemLength, queryItemRatios.size)).forEach {
                if (it == 100)
                    totalRatio += (it * 1.2).roundToInt()
                else
                    totalRatio += it
            }

            // For example, "mage quest" against "Magic Quests" gives 50 for "mage" and 80 for
            // "quest" (distance 1 to "quests"), which averages to 65, so that entry is removed
            // below.
            ratio = if (queryItemLength == 0) 0
                else (totalRatio / queryItemLength.toFloat()).roundToInt()
        }
        fuzzMap[it] = ratio
    }

    val filteredItems = mutableListOf<GameEntry>()

    items.forEach { if ((fuzzMap[it] ?: 0) < 70) filteredItems.add(it) }

    items.removeAll(filteredItems)

    if (items.size > 1)
        // Negating the score sorts the highest first, and because the sort is stable, equal scores
        // keep their earlier order.
        items.sortBy { -(fuzzMap[it] ?: 0) }

    onDone()
}
