package cyou.alrira.alrira.utilities

/**
 * Comparator with two modes:
 *
 * - Mode 0: compares map entries by their numeric values.
 * - Other modes: compares [RuntimeInfo] by supportedVersion parsed as an integer,
 *   using 999999 when it cannot be parsed.
 */
class SortingComparator(private val mode: Int) : Comparator<Any?> {

    /**
     * Both arguments must have the type for the mode, or the casts throw ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int {
        return when (mode) {
            0 -> {
                val entryA = a as Map.Entry<*, *>
                val entryB = b as Map.Entry<*, *>
                (entryA.value as Number).toDouble().compareTo(
                    (entryB.value as Number).toDouble()
                )
            }

            else -> {
                val runtimeA = a as RuntimeInfo
                // A version that cannot be parsed counts as 999999, so in ascending order it sorts
                // after every parsed version below that.
                val verA = try {
                    runtimeA.supportedVersion.toInt()
                } catch (_: Exception) {
                    999999
                }
                val runtimeB = b as RuntimeInfo
                val verB = try {
                    runtimeB.supportedVersion.toInt()
                } catch (_: Exception) {
                    999999
                }

                compareValues(verA, verB)
            }
        }
    }
}
