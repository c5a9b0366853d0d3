package cyou.alrira.alrira.utilities

/**
 * The scorer behind GameUtils.fuzzySearch: words of a title and of a query, and how far the query
 * is from the title (0 = every query word is in the title, 1 = nothing alike).
 */
object SearchUtils {
    fun tokenize(text: String): List<String> = text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /** For each query word its closest title word, as edit distance over the longer word; their mean. */
    fun similarity(titleWords: List<String>, queryWords: List<String>): Double {
        if (queryWords.isEmpty()) return 0.0
        if (titleWords.isEmpty()) return 1.0
        return queryWords.map { q ->
            titleWords.minOf { t -> distance(t, q).toDouble() / maxOf(t.length, q.length) }
        }.average()
    }

    private fun distance(a: String, b: String): Int {
        var previous = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val current = IntArray(b.length + 1)
            current[0] = i
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                current[j] = minOf(previous[j] + 1, current[j - 1] + 1, previous[j - 1] + cost)
            }
            previous = current
        }
        return previous[b.length]
    }
}
