/*
 * Sets the plugin at position to the opposite of the captured plugin's status, rebinds that row
 * through notifyItemChanged, then dismisses the dialog.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.models.MVPlugin
import dialogs.SafeDialog

class PluginToggleCallback(val adapter: PluginAdapter, val position: Int, val plugin: MVPlugin, val dialog: SafeDialog) : Function1<MaterialDialog, Unit> {
    override fun invoke(it: MaterialDialog) {
        adapter.plugins[position].status = !plugin.status
        adapter.notifyItemChanged(position)
        dialog.dismiss()
    }

}
