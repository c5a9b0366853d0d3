/*
 * Orders games by title from A to Z, ignoring case by lowercasing both titles with the root
 * locale.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game
import java.util.Locale

class TitleAscComparator : Comparator<Game> {
    override fun compare(o1: Game, o2: Game): Int =
        compareValues(o1.title.lowercase(Locale.ROOT), o2.title.lowercase(Locale.ROOT))
}
