package cyou.alrira.alrira.adapters

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LogUtils
import java.io.File

class DeleteGameCoroutine(
        val dialog: MaterialDialog,
        val progDialog: MaterialDialog,
        val item: Game,
        val gameFolder: File,
        val adapter: GameListAdapter,
        val ctx: Context,
        val viewHolder: AdapterItemViewHolder
) {
    suspend fun run() {
        try {
            dialog.dismiss()
            progDialog.show()

            // For non-scoped games, the folder named by the game id under AlriRa/games is always
            // removed.
            if (item.scoped != true) {
                val gamePath = "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${item.id}"
                FileUtils.deleteRecursively(File(gamePath))
            }

            // The game's own folder goes only when the prompt is ticked, and always for scoped
            // games.
            if (dialog.isCheckPromptChecked() or (item.scoped == true))
                FileUtils.deleteRecursively(gameFolder)

            // The map is reloaded from storage, pruned, saved, then kept as the in-memory copy,
            // and the adapter's full list is rebuilt from it.
            adapter.removeGame(item)


            // The position is read before removal so the list index and the removal notice match.
            val adapterPos = viewHolder.adapterPosition
            adapter.visibleGames.removeAt(adapterPos)
            adapter.notifyItemRemoved(adapterPos)
            adapter.notifyDataSetChanged()

            // Navigate back to the launcher
            (ctx as MainActivity).navController
                    .navigate(R.id.action_global_launcherFragment, Bundle())

            adapter.applyParentFilter()

            LogUtils.logMessage("Launcher : ${item.title} is removed from launcher.")

            progDialog.dismiss()
        } catch (e: Exception) {
            // On failure the progress dialog still closes, the error is logged and the user is told.
            progDialog.dismiss()
            LogUtils.logMessage("Launcher : ${Log.getStackTraceString(e)}")
            Toast.makeText(ctx, "Could not remove ${item.title}: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
