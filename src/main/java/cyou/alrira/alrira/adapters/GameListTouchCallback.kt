/*
 * Drives drag gestures on the game list through ItemTouchHelper and turns the release of a drag
 * into one of two actions. onSelectedChanged records the adapter position where a drag begins in
 * the adapter's selectedPosition. clearView, called when the gesture ends, compares the holder's
 * final position with it: the same position opens the game's menu, and a different one saves the
 * games through a coroutine on AlriRa.scope. clearView also undoes the lift effect itself by
 * restoring the saved elevation and translation.
 */
package cyou.alrira.alrira.adapters

import androidx.core.view.ViewCompat
import androidx.recyclerview.R
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cyou.alrira.alrira.AlriRa
import kotlinx.coroutines.launch

class GameListTouchCallback(private val adapter: GameListAdapter) : ItemTouchHelper.Callback() {
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Dragging is allowed in all four directions and the swipe flags are 0, so no swipe
        // gesture reaches onSwiped.
        return makeMovementFlags(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            0
        )
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Returning false reports to ItemTouchHelper that no move was made, and no adapter data is
        // changed here.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * Keeps the position where the drag starts, which clearView compares with the release
     * position.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // ItemTouchHelper passes a null holder when the gesture returns to idle, so the start
        // position is kept for clearView rather than overwritten.
        if (viewHolder != null) {
            adapter.selectedPosition = viewHolder.bindingAdapterPosition
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        val view = viewHolder.itemView

        // Restore the elevation saved while the item was lifted
        val tag = view.getTag(R.id.item_touch_helper_previous_elevation)

        if (tag is Float) {
            ViewCompat.setElevation(view, tag)
        }

        // Clearing the tag lets the next drag store the elevation it finds at that time instead of
        // reusing this one.
        view.setTag(R.id.item_touch_helper_previous_elevation, null)

        // The drag leaves the view translated by the finger's offset, and zeroing both axes puts
        // it back in its slot.
        view.translationX = 0f
        view.translationY = 0f

        when (viewHolder) {
            is AdapterItemViewHolder -> {
                // bindingAdapterPosition is -1 once the holder is unbound, and the list may have
                // shrunk, so both bounds are checked before indexing.
                if (viewHolder.bindingAdapterPosition < adapter.visibleGames.size && viewHolder.bindingAdapterPosition >= 0) {
                    val game = adapter.visibleGames[viewHolder.bindingAdapterPosition]

                    when (viewHolder.bindingAdapterPosition) {
                        // Releasing where the drag started opens the context menu for that game.
                        // Any other position saves the list's order, on the main thread since
                        // saveGames refreshes the list.
                        adapter.selectedPosition -> adapter.showGameMenu(
                            viewHolder,
                            viewHolder.itemView,
                            game
                        )

                        else -> AlriRa.scope.launch {
                            adapter.saveGames()
                        }
                    }
                }
            }
        }
    }
}
