/*
 * Acts as the confirm callback of a delete dialog. It passes the confirming dialog, the stored
 * dialog, the game, the file and the adapter to confirmGameDeletion in a coroutine on the main
 * thread.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

class DeleteDialogHandler(val dialog: MaterialDialog, val game: Game, val file: File, val adapter: GameListAdapter) : Function1<MaterialDialog, Unit> {

    override operator fun invoke(confirmed: MaterialDialog) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            confirmGameDeletion(confirmed, dialog, game, file, adapter)
        }
    }
}
