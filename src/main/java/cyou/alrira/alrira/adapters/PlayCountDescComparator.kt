/*
 * Orders games by play count, highest first, by swapping the compared arguments.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game

class PlayCountDescComparator : Comparator<Game> {
    override fun compare(o1: Game, o2: Game): Int = compareValues(o2.playCount, o1.playCount)
}
