package cyou.alrira.alrira.views

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid whose number of columns follows the list's width: as many columns of columnWidth pixels
 * as fit, and at least one. A columnWidth of 0 or less keeps a single column.
 */
class GridListManager(context: Context, private val recyclerView: RecyclerView, private val columnWidth: Int) :
    GridLayoutManager(context, 1) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val width = recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight
        if (columnWidth > 0 && width > 0) {
            spanCount = maxOf(1, width / columnWidth)
        }
        super.onLayoutChildren(recycler, state)
    }
}
