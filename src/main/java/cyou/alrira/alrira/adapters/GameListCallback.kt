/*
 * Serves as a callback of several kinds, picked by createGame, with param1, param2 and the
 * argument cast to whatever types that kind expects. ADD_GAME runs a nested TEST_FOR_PREFIX
 * callback over every wanted prefix in param1, gathers one Boolean per prefix, and appends the
 * entry to param2 only when every prefix is present. The else branch serves REMOVE_GAME: it
 * removes a game through a GameListAdapter, turns the game's bonus games into top-level ones and
 * rebuilds the visible list.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.GameEntry
import dialogs.SafeDialog
import java.io.File
import kotlin.jvm.internal.Ref

class GameListCallback(private val param1: Any, private val createGame: Int, private val param2: Any) : Function1<Any?, Unit> {
    override fun invoke(it: Any?) {
        when(createGame) {
            ADD_GAME -> {
                it as GameEntry

                // If param1 holds no prefixes, no Boolean is collected, and the entry is always
                // added.
                val addToList = ArrayList<Boolean>()
                (param1 as ArrayList<String>).parallelStream().forEachOrdered(
                    GameListCallback(addToList, TEST_FOR_PREFIX, it))

                if(!addToList.contains(false)) {
                    (param2 as ArrayList<GameEntry>).add(it)
                }
            }
            // For example, entry prefixes "rpg;mv" split into [rpg, mv]. A wanted prefix "rpg"
            // records true, while "vx" records false and keeps the entry out.
            TEST_FOR_PREFIX -> {
                (param1 as ArrayList<Boolean>).add((param2 as GameEntry).prefixes.split(";").contains(it))
            }
            DIALOG_ERROR_HANDLER -> {
                // Posted to the main looper so the dialog is only touched on the UI thread. The body
                // is DeferredTask's third kind, which stays out of the build.
                Handler(Looper.getMainLooper()).post {
                    (param1 as MaterialDialog).dismiss()
                    SafeDialog(param2 as Context).show { message(R.string.installing_error); positiveButton(R.string.ok) }
                }
            }
            // The same flow as ArchiveExtractCallback: an error, no archive found, or extraction
            ASK_FOR_EXTRACT_RGSSA -> ArchiveExtractCallback(param1 as Ref.ObjectRef<File?>, param2 as View)(it as Throwable?)
            else -> {
                val adapter = param1 as GameListAdapter
                val game = param2 as Game
                it as MaterialDialog

                val allGames = adapter.origList
                val visibleGames = adapter.visibleGames

                val bonusGamesList = arrayListOf<Game>()

                for(g in allGames) {
                    // A game counts as a bonus of the removed one when its parentGame equals the
                    // removed id. Bonus games are gathered first, then changed in a separate loop.
                    if(g.parentGame?.contentEquals(game.id) == true) {
                        bonusGamesList.add(g)
                    }
                }

                for(g in bonusGamesList) {
                    // Clearing parentGame and saving each bonus game keeps it listed as a
                    // top-level game once its parent is gone.
                    g.parentGame = ""
                    adapter.saveGame(g)
                }

                visibleGames.remove(game)
                adapter.removeGame(game)
                // With the parent filter dropped, visibleGames is refilled with only the games
                // whose parentGame is null or blank, which is the top-level view.
                adapter.parentFilter = null

                visibleGames.clear()
                val list = ArrayList<Game>()

                allGames.forEach {
                    if(it.parentGame.isNullOrBlank()) {
                        list.add(it)
                    }
                }

                visibleGames.addAll(0, list)

                adapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        const val ADD_GAME = 0

        const val TEST_FOR_PREFIX = 1

        const val DIALOG_ERROR_HANDLER = 2

        const val ASK_FOR_EXTRACT_RGSSA = 3

        const val REMOVE_GAME = 4
    }
}
