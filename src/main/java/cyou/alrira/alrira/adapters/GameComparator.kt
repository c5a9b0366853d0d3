/*
 * Orders catalog entries, installed games or key bindings by one key, picked by the code given at
 * construction. The codes come in pairs running the same key both ways: 0-3 and 4-7 cover catalog
 * date, title, views and rating, and 8-10 and 11-13 cover installed title, date and play count.
 * Each branch casts both arguments, so passing the wrong type for the code throws
 * ClassCastException.
 */
package cyou.alrira.alrira.adapters

import keybindings.KeyBinding
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.GameEntry
import java.util.Locale

// Compares catalog entries (0-7), installed games (8-13) or key bindings (any other value)
class GameComparator (val comparison: Int) : Comparator<Any> {
    /**
     * compareValues puts a null below any non-null value, so entries with a missing field come
     * first in ascending codes and last in descending ones.
     */
    override fun compare(o1: Any, o2: Any): Int {
        return when (comparison) {
            0 -> {
                o1 as GameEntry
                o2 as GameEntry

                compareValues(o1.date, o2.date)
            }
            1 -> {
                o1 as GameEntry
                o2 as GameEntry

                compareValues(o1.title, o2.title)
            }
            2 -> {
                o1 as GameEntry
                o2 as GameEntry

                compareValues(o1.fviews, o2.fviews)
            }
            3 -> {
                o1 as GameEntry
                o2 as GameEntry

                // The rating score is frating plus whole thousands of likes, using Long division.
                // For example, frating 4 with 2500 likes scores 4 + 2 = 6, and 999 likes add
                // nothing. A null frating makes the whole score null, whatever the likes.
                compareValues(o1.frating?.plus((o1.flikes ?: 0L) / 1000), o2.frating?.plus((o2.flikes ?: 0L) / 1000))
            }
            4 -> {
                o1 as GameEntry
                o2 as GameEntry

                // Codes 4-7 swap the arguments, which reverses the order produced by 0-3.
                compareValues(o2.date, o1.date)
            }
            5 -> {
                o1 as GameEntry
                o2 as GameEntry

                compareValues(o2.title, o1.title)
            }
            6 -> {
                o1 as GameEntry
                o2 as GameEntry

                compareValues(o2.fviews, o1.fviews)
            }
            7 -> {
                o1 as GameEntry
                o2 as GameEntry

                compareValues(o2.frating?.plus((o2.flikes ?: 0L) / 1000), o1.frating?.plus((o1.flikes ?: 0L) / 1000))
            }
            8 -> {
                o1 as Game
                o2 as Game

                // Lowercasing with Locale.ROOT makes the title order ignore case without depending
                // on the device locale.
                compareValues(o1.title.lowercase(Locale.ROOT), o2.title.lowercase(Locale.ROOT))
            }
            9 -> {
                o1 as Game
                o2 as Game

                compareValues(o1.date, o2.date)
            }
            10 -> {
                o1 as Game
                o2 as Game

                compareValues(o1.playCount, o2.playCount)
            }
            11 -> {
                o1 as Game
                o2 as Game

                compareValues(o2.title.lowercase(Locale.ROOT), o1.title.lowercase(Locale.ROOT))
            }
            12 -> {
                o1 as Game
                o2 as Game

                compareValues(o2.date, o1.date)
            }
            13 -> {
                o1 as Game
                o2 as Game

                compareValues(o2.playCount, o1.playCount)
            }
            // Code 14 and every other value compare key bindings by button code. KeyMappingAdapter
            // passes 15.
            14 -> {
                o1 as KeyBinding
                o2 as KeyBinding

                compareValues(o1.button, o2.button)
            }
            else -> {
                o1 as KeyBinding
                o2 as KeyBinding

                compareValues(o1.button, o2.button)
            }
        }
    }
}
