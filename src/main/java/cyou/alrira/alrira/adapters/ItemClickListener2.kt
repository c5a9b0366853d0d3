package cyou.alrira.alrira.adapters

import android.view.View
import android.widget.ImageButton
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa

/**
 * Dispatches on kind; the three slots are cast per kind, so a slot of the wrong type throws
 * ClassCastException on the first click. Kind 1 is a tap on a library row, any other kind a tap on
 * its menu button.
 */
class ItemClickListener2(val kind: Int, val first: Any?, val second: Any?, val third: Any?) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            1 -> {
                val game = first as Game
                val adapter = second as GameListAdapter
                val holder = third as AdapterItemViewHolder
                // A null isFolder counts as not a folder.
                if (game.isFolder == true) {
                    // Opening a folder shows only games whose parentGame equals the folder's id.
                    adapter.parentFilter = game.id
                    val filtered = adapter.origList.filter { adapter.parentFilter.equals(it.parentGame) }
                    adapter.visibleGames.clear()
                    adapter.visibleGames.addAll(filtered)
                    adapter.notifyDataSetChanged()
                } else {
                    // On leanback a tap opens the context menu instead of launching the game.
                    if (AlriRa.isLeanback) {
                        adapter.showGameMenu(holder, v!!, game)
                    } else {
                        adapter.startGame(v!!, game)
                    }
                }
            }
            else -> {
                val holder = first as AdapterItemViewHolder
                val button = second as ImageButton
                val game = third as Game
                holder.adapter.showGameMenu(holder, button, game)
            }
        }
    }
}
