/*
 * Patches an installed game from an .rga archive, as an extension of GameListAdapter. It first
 * builds and shows a progress dialog that cannot be cancelled, on the main thread, and suspends
 * until that is done. It then reads metadata from the archive to update the item and extracts the
 * archive into the game folder or its patch subfolder. Finally it replaces the item in
 * visibleGames, saves it in the game map and posts PatchCompleteRunnable to the main thread. The
 * progDialog and progressBar Refs are filled here and read by the later steps.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.utilities.RGA
import dialogs.SafeDialog
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import net.lingala.zip4j.ZipFile

suspend fun GameListAdapter.patchGame(
    file: File,
    item: Game,
    ctx: Context,
    progressBar: Ref.ObjectRef<LinearProgressIndicator?>,
    viewHolder: AdapterItemViewHolder,
    progDialog: Ref.ObjectRef<MaterialDialog?>,
    thisShow: MaterialDialog
) {
    // Views may only be touched on the main thread. The post is queued, and the lines below wait
    // until the dialog and progress bar are set up.
    val handler = Handler(Looper.getMainLooper())
    suspendCoroutine<Unit> { cont -> handler.post {
        val dialog = SafeDialog(thisShow.context).cancelable(false)
            .customView(R.layout.dialog_progress)
        // The dialog goes into the shared Ref, which PatchErrorHandler also reads when a failure
        // occurs.
        progDialog.element = dialog
        progressBar.element =
            dialog.getCustomView()?.findViewById(R.id.indeterminate_progress)
        progDialog.element?.getCustomView()?.findViewById<AppCompatTextView>(R.id.progress_text)
            ?.setText(ctx.getText(R.string.patching_game))
        progDialog.element?.show()
        // Resuming inside the posted block means the coroutine continues only after the dialog is
        // shown.
        cont.resume(Unit)
    } }
    val rgaloaded = RGA.getGameAsync(ZipFile(file))
    // Archive values override the item only when they are non-blank; a null or "" title keeps the
    // current title.
    if (rgaloaded != null) {
        if (!rgaloaded.title.isNullOrBlank()) {
            item.title = rgaloaded.title
        }
        if (!rgaloaded.version.isNullOrBlank()) {
            item.version = rgaloaded.version
        }
        if (!rgaloaded.execFile.isNullOrBlank()) {
            item.execFile = rgaloaded.execFile
        }
        if (!rgaloaded.icon.isNullOrBlank()) {
            item.icon = rgaloaded.icon
        }
    }
    // RPG Maker XP, VX and VX Ace games get the "patch" subfolder of the game folder as their
    // target. All other types use the game folder itself.
    if (item.type.startsWith("rpgmxp") or item.type.startsWith("rpgmvx")) {
        // For example, a folder of "/games/x" gives the target "/games/x/patch".
        val uncompressedGame =
            File(item.folder + File.separator + "patch")
        // progressBar.element may be null if the custom view has no view with that id.
        RGA.unrgaAsync(ctx, ZipFile(file), uncompressedGame, progressBar.element)
    } else {
        RGA.unrgaAsync(
            ctx,
            ZipFile(file),
            File(item.folder),
            progressBar.element
        )
    }
    // Removing and re-adding at the same position replaces the entry in place, keeping the list
    // order.
    visibleGames.removeAt(viewHolder.bindingAdapterPosition)
    visibleGames.add(viewHolder.bindingAdapterPosition, item)
    applyParentFilter()
    val loaded =
        GameMapLoader.load()
    // Storing under item.id replaces any earlier entry for this game in the freshly loaded map.
    loaded.map[item.id] = item
    loaded.save()
    val mainLooper = Handler(Looper.getMainLooper())
    mainLooper.post(PatchCompleteRunnable(this, progDialog, ctx))
}
