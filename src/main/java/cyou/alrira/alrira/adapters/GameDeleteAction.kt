/*
 * Confirm-button callback that starts a game deletion: each invocation launches a
 * DeleteGameCoroutine and hands it the confirming dialog, so the coroutine can read the dialog's
 * check prompt and dismiss it.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class GameDeleteAction(private val progDialog: MaterialDialog,
                       private val item: Game,
                       private val gameFolder: File,
                       private val adapter: GameListAdapter,
                       private val ctx: Context,
                       private val viewHolder: AdapterItemViewHolder) : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        // Each call gets a new scope with its own SupervisorJob.
        val s = SupervisorJob()
        // Main dispatcher, since the coroutine shows dialogs and updates the adapter.
        CoroutineScope(Dispatchers.Main + s).launch {
            DeleteGameCoroutine(dialog, progDialog, item, gameFolder, adapter, ctx, viewHolder).run()
        }
    }
}
