/*
 * Orders games by date, latest first, by swapping the compared arguments.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game

class DateDescComparator : Comparator<Game> {
    override fun compare(o1: Game, o2: Game): Int = compareValues(o2.date, o1.date)
}
