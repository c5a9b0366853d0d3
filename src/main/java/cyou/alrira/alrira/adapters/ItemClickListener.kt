package cyou.alrira.alrira.adapters

import android.view.View
import cyou.alrira.alrira.models.GameMenuItem
import cyou.alrira.alrira.utilities.GameEntry

// kind 0: game menu item, kind 1: game title suggestion
class ItemClickListener(private val holder: Any, private val kind: Int, private val payload: Any?) :
    View.OnClickListener {
    /**
     * Dispatches on kind. The holder and payload casts below throw ClassCastException if a caller
     * pairs a kind with the wrong adapter or payload type.
     */
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                (holder as GameMenuAdapter).listener(
                    (payload as GameMenuItem).title
                )
            }

            1 -> {
                holder as GameTitleAdapter
                // Payload is nullable because GameTitleAdapter passes null when the row position
                // is outside its current entries.
                payload as GameEntry?
                holder.inputLayout.editText?.editableText?.clear()
                holder.inputLayout.editText?.editableText?.insert(0, payload?.title)
            }
        }
    }
}
