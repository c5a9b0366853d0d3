/*
 * Tests a game against the adapter's parentFilter and returns true when the game's parentGame does
 * not equal it; kind does not change the result.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game

class GameFilterPredicate(val adapter: GameListAdapter, val kind: Int) : Function1<Game, Boolean> {

    override operator fun invoke(game: Game): Boolean {
        return when (kind) {
            0 -> {
                adapter.parentFilter.equals(game.parentGame)
            }
            1 -> {
                adapter.parentFilter.equals(game.parentGame)
            }
            else -> {
                adapter.parentFilter.equals(game.parentGame)
            }
        }.let { !it }
    }

}
