/*
 * On a long press, opens the file menu for the row's entry and returns true so the press is
 * consumed.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.view.View
import java.io.File

class ItemLongClickListener(val adapter: FileManagerAdapter, val context: Context?, val file: File?) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        adapter.showFileMenu(file, this.context!!)
        return true
    }
}
