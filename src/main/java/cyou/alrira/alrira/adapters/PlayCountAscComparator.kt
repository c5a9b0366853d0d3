/*
 * Orders games by play count, lowest first.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game

class PlayCountAscComparator : Comparator<Game> {
    override fun compare(o1: Game, o2: Game): Int = compareValues(o1.playCount, o2.playCount)
}
