/*
 * Handles the text typed into a folder-name dialog for the game list. Kind 1 renames the game to
 * that text, and other kinds create a new folder with that name and move the game into it. The
 * two-argument constructor builds the rename kind.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import java.util.UUID

class FolderCreateCallback(val adapter: GameListAdapter, val game: Game, val kind: Int) : Function2<MaterialDialog, CharSequence, Unit> {

    constructor(g: Game, a: GameListAdapter) : this(a, g, 1)

    override operator fun invoke(dialog: MaterialDialog, text: CharSequence) {
        when (kind) {
            0 -> {
                // A fresh random UUID gives the folder its id, which the moved copy stores as
                // parentGame.
                val folder = Game(text.toString(), UUID.randomUUID().toString(), "", null, null, null, "folder", null, null, null, true, "")
                adapter.saveGame(folder)
                val movedGame = game.copy()
                movedGame.parentGame = folder.id
                adapter.saveGame(movedGame)
                // The game leaves the visible list and the new folder takes the top row.
                adapter.visibleGames.remove(game)
                adapter.visibleGames.add(0, folder)
                adapter.notifyDataSetChanged()
            }
            1 -> {
                game.title = text.toString()
                adapter.saveGame(game)
                adapter.notifyDataSetChanged()
            }
            else -> {
                val folder = Game(text.toString(), UUID.randomUUID().toString(), "", null, null, null, "folder", null, null, null, true, "")
                adapter.saveGame(folder)
                val movedGame = game.copy()
                movedGame.parentGame = folder.id
                adapter.saveGame(movedGame)
                adapter.visibleGames.remove(game)
                adapter.visibleGames.add(0, folder)
                adapter.notifyDataSetChanged()
            }
        }
    }
}
