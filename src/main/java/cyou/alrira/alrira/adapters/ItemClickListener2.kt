/*
 * Handles a row or button click by kind, casting first, second and third to what that kind needs.
 * Kind 0 opens a file-manager entry, kind 1 opens a game or folder, and kind 2 shows the game menu
 * from its button. Any other kind shows a list dialog for a key binding.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.view.View
import android.widget.ImageButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import keybindings.KeyBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class ItemClickListener2(val kind: Int, val first: Any?, val second: Any?, val third: Any?) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val file = first as File?
                val adapter = second as FileManagerAdapter
                val context = third as Context
                // onEntryClick runs on the IO dispatcher, so the click handler returns at once.
                CoroutineScope(Dispatchers.IO).launch {
                    file.onEntryClick(adapter, context)
                }
            }
            1 -> {
                val game = first as Game
                val adapter = second as GameListAdapter
                val holder = third as AdapterItemViewHolder
                if (game.isFolder == true) {
                    // Opening a folder narrows the list to the games in origList whose parentGame
                    // is the folder id; a folder holding two games leaves exactly those two rows.
                    adapter.parentFilter = game.id
                    val filtered = adapter.origList.filter { adapter.parentFilter.equals(it.parentGame) }
                    adapter.visibleGames.clear()
                    adapter.visibleGames.addAll(filtered)
                    adapter.notifyDataSetChanged()
                } else {
                    // On leanback a click opens the game menu instead of starting the game; v must
                    // be non-null here.
                    if (AlriRa.isLeanback) {
                        adapter.showGameMenu(holder, v!!, game)
                    } else {
                        adapter.startGame(v!!, game)
                    }
                }
            }
            2 -> {
                val holder = first as AdapterItemViewHolder
                val button = second as ImageButton
                val game = third as Game
                holder.adapter.showGameMenu(holder, button, game)
            }
            else -> {
                val holder = first as CompanionViewHolder
                val keyMapping = second as KeyMappingAdapter
                val binding = third as KeyBinding
                MaterialDialog(holder.itemView.context).show {
                    listItems(res = R.array.themes, selection = DialogActionListener(2, keyMapping, binding, this))
                }
            }
        }
    }
}
