/*
 * Moves a game under the folder picked from a list. When the last entry is picked, it opens a
 * dialog to name a new folder instead.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R

class ParentGamePickerCallback(val siblings: ArrayList<*>, val view: View, val candidates: ArrayList<Game>, val game: Game, val adapter: GameListAdapter) : Function3<MaterialDialog, Int, CharSequence, Unit> {

    /**
     * The last index of siblings is the new-folder choice: with three siblings, index 2 opens the
     * dialog, and indices 0 and 1 pick candidates[0] and candidates[1].
     */
    override operator fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        if (index == this.siblings.size - 1) {
            MaterialDialog(this.view.context).show {
                title(R.string.add_to_folder)
                input(hintRes = R.string.folder_name, callback = FolderCreateCallback(adapter, game, 0))
                positiveButton(R.string.add)
            }
        } else {
            val parent = candidates[index]
            val movedGame = game.copy()
            movedGame.parentGame = parent.id
            adapter.saveGame(movedGame)
            adapter.visibleGames.remove(game)
            // When the game was the last visible row, the parent filter is cleared.
            if (adapter.visibleGames.isEmpty()) {
                adapter.clearParentFilter()
            }
            adapter.notifyDataSetChanged()
        }
    }
}
