package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

import cyou.alrira.alrira.models.MVPlugin

/**
 * Dialog callback that flips a plugin's status at the given adapter position, redraws that row,
 * and dismisses the stored dialog rather than the one passed in.
 */
class PluginListAdapterOnBindViewHolderDialogAction(
    private val adapter: PluginListAdapter,
    private val position: Int,
    private val item: MVPlugin,
    private val dialog: MaterialDialog
) : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {
        adapter.items[position].status = !item.status
        adapter.notifyItemChanged(position)
        dialog.dismiss()
    }
}
