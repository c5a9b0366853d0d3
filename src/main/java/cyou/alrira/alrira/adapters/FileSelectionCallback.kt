package cyou.alrira.alrira.adapters

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import java.io.File

/**
 * The change-folder chooser's pick (FileManagerCallback kind 3 and up): the game now lives in the
 * chosen folder, saved in the game map. The chooser closes itself.
 */
class FileSelectionCallback(
    val context: Context,
    val dialog: MaterialDialog,
    val game: Game,
    val adapter: GameListAdapter,
    val kind: Int,
) : (MaterialDialog, File) -> Unit {
    override fun invoke(chooser: MaterialDialog, folder: File) {
        // Changed in place, as a rename is, so the row shows the same game.
        game.folder = folder.absolutePath
        adapter.saveGame(game)
        adapter.notifyDataSetChanged()
    }
}
