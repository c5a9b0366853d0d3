/*
 * Action 0 re-sorts the launcher fragment's game list adapter, passing null as the second
 * argument; any other action treats the held object as a no-argument function and calls it.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.adapters.GameListAdapter

class GameListRefreshRunnable(private val fragment: Any, private val actionId: Int) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> {
                (fragment as LauncherFragment).let { launcher ->
                    (launcher.gListView.adapter as GameListAdapter).sortGames(
                        fragment.requireContext(),
                        null
                    )
                }
            }

            else -> {
                (fragment as Function0<*>).invoke()
            }
        }
    }
}
