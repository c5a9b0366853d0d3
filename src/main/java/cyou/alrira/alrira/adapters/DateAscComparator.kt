/*
 * Orders games by their date values, earliest first, using their natural ordering.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game

class DateAscComparator : Comparator<Game> {
    override fun compare(o1: Game, o2: Game): Int = compareValues(o1.date, o2.date)
}
