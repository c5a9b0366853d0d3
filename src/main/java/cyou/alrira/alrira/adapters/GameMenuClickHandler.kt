package cyou.alrira.alrira.adapters

import android.view.View
import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.customListAdapter
import com.afollestad.materialdialogs.list.listItems
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.FileManagerActivity
import cyou.alrira.alrira.activities.PluginEditorActivity
import cyou.alrira.alrira.options.showOptionsDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import dialogs.SafeDialog
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the row of the game menu (GameListAdapter.showGameMenu) whose title string id it receives.
 * The menu closes first.
 */
class GameMenuClickHandler(
    val game: Game,
    val dialog: MaterialDialog,
    val adapter: GameListAdapter,
    val view: View,
    val holder: AdapterItemViewHolder,
) : (Int) -> Unit {
    override fun invoke(title: Int) {
        dialog.dismiss()
        when (title) {
            // Play
            2131886626 -> adapter.startGame(view, game)
            // Edit title, version, icon and type
            2131886336 -> adapter.showEditDialog(holder, game)
            // Details
            2131886314 -> GameListAdapter.showGameInfo(holder, game)
            // Delete; a folder is removed and its games go back to the top level
            2131886282 -> if (game.isFolder != true) adapter.showDeleteDialog(holder, game)
                else SafeDialog(view.context).show {
                    message(text = view.context.getString(2131886675, game.title))
                    positiveButton(2131886820, click = GameListCallback(adapter, GameListCallback.REMOVE_GAME, game))
                    negativeButton(2131886596)
                }
            // Rename a folder
            2131886676 -> MaterialDialog(view.context).show {
                title(2131886676)
                input(hintRes = R.string.folder_name, prefill = game.title, callback = FolderCreateCallback(game, adapter))
                positiveButton(android.R.string.ok)
            }
            // Add to a folder: the folders, then an entry that creates a new one
            2131886107 -> {
                val candidates = ArrayList(adapter.origList.filter { it.isFolder == true && it.id != game.parentGame })
                val siblings = ArrayList(candidates.map { it.title } + view.context.getString(R.string.new_folder))
                MaterialDialog(view.context).show {
                    title(R.string.add_to_folder)
                    listItems(items = siblings, selection = ParentGamePickerCallback(siblings, view, candidates, game, adapter))
                }
            }
            // Home-screen shortcut
            2131886393 -> CoroutineScope(Dispatchers.Main).launch(block = CreateShortcutAction(view, game))
            // Ren'Py: launch with renpy/xde.rpy, or with renpy/xun.rpy; a failed copy means the
            // folder is not writable
            2131886273 -> CoroutineScope(Dispatchers.Main).launch(SdcardErrorHandler(view)) {
                showMenuAlternateCopyXdeRpyCoroutine(view, game)
            }
            2131886780 -> CoroutineScope(Dispatchers.Main).launch(SdcardErrorHandler(view)) {
                installXunScript(view, game)
            }
            // RPG Maker: launch with the rv.rb or mapoptimizer.rb script
            2131886274 -> CoroutineScope(Dispatchers.Main).launch { showMenuLaunchRvCoroutine(view, game) }
            2131886614 -> CoroutineScope(Dispatchers.Main).launch { launchMapOptimizer(view, game) }
            // RPG Maker XP/VX/VX Ace: extract the RGSS archive in the game folder
            2131886781 -> {
                val rgssaFile = Ref.ObjectRef<File?>()
                CoroutineScope(Dispatchers.IO).launch(block = FindRgssArchiveAction(rgssaFile, game))
                    .invokeOnCompletion(ArchiveExtractCallback(rgssaFile, view))
            }
            // Remove from folder: the game goes back to the top level
            2131886387 -> {
                val movedGame = game.copy()
                movedGame.parentGame = ""
                adapter.saveGame(movedGame)
                adapter.visibleGames.remove(game)
                if (adapter.visibleGames.isEmpty()) adapter.clearParentFilter()
                adapter.notifyDataSetChanged()
            }
            // Export: pack the game into <id>.rga in the chosen folder
            2131886611 -> SafeDialog(view.context).show {
                title(2131886611)
                folderChooser(view.context, filter = DirectoryFilter, selection = ExportFileCallback(view.context, this, game))
                positiveButton(R.string.ok, click = ExportOkAction(this))
                negativeButton(android.R.string.cancel, click = ExportCancelAction(this))
            }
            // Patch: unpack the chosen .rga over the game and take its non-blank title, version,
            // executable and icon
            2131886381 -> SafeDialog(view.context).show {
                title(R.string.patch)
                fileChooser(view.context, filter = patchFileFilter, selection = { chooser, file ->
                    val progDialog = Ref.ObjectRef<MaterialDialog?>()
                    CoroutineScope(Dispatchers.Main).launch(PatchErrorHandler(adapter, progDialog, view.context)) {
                        adapter.patchGame(file, game, view.context, Ref.ObjectRef<LinearProgressIndicator?>(), holder, progDialog, chooser)
                    }
                })
                positiveButton(R.string.ok, click = PatchDismissCallback(this))
                negativeButton(android.R.string.cancel, click = PatchDismissCallback(this))
            }
            // RPG Maker MV/MZ: the plugin editor
            2131886315 -> view.context.startActivity(
                Intent(view.context, PluginEditorActivity::class.java).putExtra("gameFolder", game.folder)
            )
            // Options (only with the extra menu): the game's own settings
            2131886760 -> showOptionsDialog(view.context, game)
            // Files: the file manager on the game folder
            2131886379 -> view.context.startActivity(
                Intent(view.context, FileManagerActivity::class.java).putExtra("gameFolder", game.folder)
            )
            // Change folder: a folder chooser, whose pick becomes the game's folder
            2131886265 -> FileManagerCallback(3, adapter, holder, game).invoke(null)
            // Key mapping: the connected controllers' buttons; OK saves them into keymap.json
            2131886391 -> {
                val keyMapping = KeyMappingAdapter(game)
                MaterialDialog(view.context).show {
                    title(2131886391)
                    customListAdapter(keyMapping)
                    positiveButton(R.string.ok, click = DialogActionHandler(keyMapping, 0))
                    negativeButton(R.string.cancel)
                }
            }
            // Cancel: the menu is already closed
            2131886181 -> {}
        }
    }
}
