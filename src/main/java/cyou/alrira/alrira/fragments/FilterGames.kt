/*
 * Filters the launcher's game list and, when search text is given, ranks the remaining games by a
 * word-level edit-distance score against that text. filterGames works in a fixed order: it
 * optionally saves the sort, then applies the adapter's parent filter and sort. Next comes the
 * engine-type filter, which runs only when pendingItems is non-empty, and then the title filter,
 * which runs only when the text is not blank; each is followed by notifyDataSetChanged.
 * levenshtein supplies the per-word distance used in the title scoring. The progress dialog that
 * is passed in is dismissed at the end of every normal return.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.SettingsFactory
import app.AppHelpers
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Narrows adapter.visibleGames in place by engine type, parent game, then fuzzy title match, and
 * dismisses the progress dialog at the end. The sort is tempPath, kept as the "sort" setting when
 * saveSort is set.
 */
fun LauncherFragment.filterGames(
    saveSort: Boolean,
    searchText: String,
    progressDialog: Ref.ObjectRef<MaterialDialog>,
) {


    if (saveSort) {
        val s = AppHelpers.getSettings()
        s.app["sort"] = PrimitiveData(null, tempPath, null)
        SettingsFactory.save(s, null)
    }

    // Stored on the fragment; the title step below tests this field rather than the parameter.
    tempTitle = searchText

    adapter.applyParentFilter()

    adapter.sortGames(requireContext(), tempPath)

    val games = adapter.visibleGames

    val types = pendingItems

    // Positions 0 to 10 of R.array.engines are tied to type keys, so that array must keep this
    // order and have at least 11 entries, or get throws IndexOutOfBoundsException.
    val typesResources = requireContext().resources.getStringArray(R.array.engines).toList()

    // Map the engine names to the type keys used by games
    val mappedTypes = mapOf(
        typesResources[0] to "renpy",
        typesResources[1] to "rpgmxp",
        typesResources[2] to "rpgmvx",
        typesResources[3] to "rpgmvxace",
        typesResources[4] to "rpgmmv",
        typesResources[5] to "rpgmmz",
        typesResources[6] to "mkxp-z",
        typesResources[7] to "html",
        typesResources[8] to "tyrano",
        typesResources[9] to "construct",
        typesResources[10] to "flash",
    )

    // A selected name missing from the map becomes a null entry here.
    val typesList = types.map { mappedTypes[it] }

    if (typesList.isNotEmpty()) {
        // Keeps only games whose type is one of the selected keys.
        games.removeAll { typesList.contains(it.type).not() }

        // With no parent filter, only top-level games (blank parentGame) remain; otherwise only
        // that parent's children remain.
        if (adapter.parentFilter.isNullOrBlank()) {
            games.removeAll { it.parentGame.isNullOrBlank().not() }
        } else {
            games.removeAll { it.parentGame != adapter.parentFilter }
        }

        adapter.notifyDataSetChanged()
    }


    if (tempTitle.isBlank().not()) {
        var query = tempTitle

        val gamesRating = mutableMapOf<Game, Int>()

        // Returns 100 when the query is a case-insensitive substring of the title. Otherwise, each
        // distinct non-blank query word is scored by its best match over the title words, an exact
        // word counts as 120, and the result is the mean of these scores.
        fun getGameRelevance(query: String, game: Game): Int {
            val gameTitle = game.title

            val title = gameTitle

            val rating: Int

            if (title.lowercase().contains(query.lowercase())) {
                rating = 100
            } else {
                val titleWords = title.lowercase().split(" ")

                val queryWords = query.lowercase().split(" ")

                val queryWordsRating = mutableMapOf<String, Int>()
                var queryWordsCount = 0

                for (queryWord in queryWords) {
                    // A repeated query word is scored and counted once.
                    if (queryWord.isNotBlank() && !queryWordsRating.containsKey(queryWord)) {
                        queryWordsCount += 1

                        var maxWordRating = 0

                        for (titleWord in titleWords) {
                            if (titleWord.isNotBlank()) {
                                val wordDistance = levenshtein(titleWord, queryWord)

                                // For query word "cart" against title word "cat", distance 1 gives
                                // (4-1)/4*100 = 75; if the distance exceeds the query word's
                                // length the value is negative, and maxWordRating then stays 0.
                                val wordPercent = (queryWord.length - wordDistance).toFloat() / queryWord.length * 100

                                val wordRating = wordPercent.roundToInt()

                                if (wordRating > maxWordRating) {
                                    maxWordRating = wordRating
                                }
                            }
                        }

                        queryWordsRating[queryWord] = maxWordRating
                    }
                }

                // Exact word matches weigh more
                val maxQueryWordsRating =
                    queryWordsRating.values.sortedByDescending { it }.take(queryWordsCount)
                        .sumOf { if (it == 100) (it * 1.2).roundToInt() else it }

                // get average
                var gameRating: Float = maxQueryWordsRating.toFloat() / queryWordsCount


                rating = gameRating.roundToInt()
            }

            return rating
        }

        for (game in games) {
            gamesRating[game] = getGameRelevance(query, game)
        }

        // Scores under 70 drop out, and a game with no score counts as 0.
        games.removeAll { (gamesRating[it] ?: 0) < 70 }

        if (games.size > 1) {
            // Sorts by descending score; sortBy is stable, so games with equal scores keep the
            // adapter's earlier order.
            games.sortBy { -gamesRating[it]!! }
        }

        // Same parent rule as above, applied again so it holds even when no engine type was
        // selected.
        if (adapter.parentFilter.isNullOrBlank()) {
            games.removeAll { it.parentGame.isNullOrBlank().not() }
        } else {
            games.removeAll { it.parentGame != adapter.parentFilter }
        }

        adapter.notifyDataSetChanged()
    }

    progressDialog.element.dismiss()
}

/**
 * Edit distance using two rolling rows of length lhs+1, for example "cat" to "cart" gives 1. The
 * library search ranks titles by it, and so does GameUtils.fuzzySearch (SearchUtils).
 */
fun levenshtein(lhs: CharSequence, rhs: CharSequence): Int {
    if (lhs == rhs) return 0
    if (lhs.isBlank()) return rhs.length
    if (rhs.isBlank()) return lhs.length

    val lhsLength = lhs.length
    val rhsLength = rhs.length

    // cost is the previous row, starting at 0..lhsLength, which are the distances from each lhs
    // prefix to an empty rhs.
    var cost = Array(lhsLength + 1) { it }
    var newCost = Array(lhsLength + 1) { 0 }

    for (i in 1..rhsLength) {
        // Column 0 is the cost of building i characters of rhs from an empty lhs prefix.
        newCost[0] = i

        for (j in 1..lhsLength) {
            val match = if (lhs[j - 1] == rhs[i - 1]) 0 else 1

            val costReplace = cost[j - 1] + match
            val costInsert = cost[j] + 1
            val costDelete = newCost[j - 1] + 1

            // The diagonal gives substitution or match, the cell above gives insertion, and the
            // cell to the left gives deletion.
            newCost[j] = min(min(costInsert, costDelete), costReplace)
        }

        // Rows are swapped rather than reallocated, so after the last pass cost holds the final
        // row and cost[lhsLength] is the distance.
        val swap = cost
        cost = newCost
        newCost = swap
    }

    return cost[lhsLength]
}
