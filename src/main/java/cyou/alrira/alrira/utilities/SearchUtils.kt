package cyou.alrira.alrira.utilities

import cyou.alrira.alrira.fragments.levenshtein

/**
 * The scorer behind GameUtils.fuzzySearch: words of a title and of a query, and how far the query
 * is from the title (0 = every query word is in the title, 1 = nothing alike).
 */
object SearchUtils {
    fun tokenize(text: String): List<String> = text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /**
     * For each query word its closest title word, as edit distance (FilterGames' levenshtein) over
     * the longer word; their mean.
     */
    fun similarity(titleWords: List<String>, queryWords: List<String>): Double {
        if (queryWords.isEmpty()) return 0.0
        if (titleWords.isEmpty()) return 1.0
        return queryWords.map { q ->
            titleWords.minOf { t -> levenshtein(t, q).toDouble() / maxOf(t.length, q.length) }
        }.average()
    }
}
