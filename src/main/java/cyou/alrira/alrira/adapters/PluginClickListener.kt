/*
 * Opens a dialog for a tapped plugin, showing its name and description. The positive button's text
 * reads deactivate or activate from the current status, and the button hands the adapter,
 * position, plugin and dialog to PluginToggleCallback.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.view.View
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.MVPlugin
import dialogs.SafeDialog

class PluginClickListener(val context: Context, val plugin: MVPlugin, val adapter: PluginAdapter, val position: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        val dialog = SafeDialog(context)

        dialog.apply {
            title(text = plugin.name)
            message(text = plugin.description)
            positiveButton(text = if(plugin.status) context.getString(R.string.dialog_deactivate_plugin) else context.getString(R.string.dialog_activate_plugin), click = PluginToggleCallback(adapter, position, plugin, dialog))
        }

        dialog.show()
    }
}
