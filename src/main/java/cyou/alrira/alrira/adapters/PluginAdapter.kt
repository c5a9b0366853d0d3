/*
 * Lists plugins with one row each, showing the name, the description and an enabled or disabled
 * label taken from status. Tapping a row opens a PluginClickListener for that plugin and position.
 * items refers to the same list as plugins, and the row count follows plugins.
 */
package cyou.alrira.alrira.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.MVPlugin
import java.util.Locale

class PluginAdapter(val plugins: List<MVPlugin>) : RecyclerView.Adapter<EmptyViewHolder>() {
    val items = plugins

    override fun getItemCount() = plugins.size

    override fun onBindViewHolder(holder: EmptyViewHolder, position: Int) {
        val context = holder.itemView.context

        val plugin = plugins[position]

        val pluginName = holder.itemView.findViewById<MaterialTextView>(R.id.plugin_name)
        val pluginDescription = holder.itemView.findViewById<MaterialTextView>(R.id.plugin_description)
        val pluginEnabled = holder.itemView.findViewById<MaterialTextView>(R.id.plugin_enabled)

        pluginName.text = plugin.name
        pluginDescription.text = plugin.description
        // The label is read from string resources and upper-cased in the device locale. It is
        // worked out again on every rebind, so it follows the new status after
        // PluginToggleCallback calls notifyItemChanged.
        pluginEnabled.text = (if(plugin.status) context.getString(R.string.plugin_enabled) else context.getString(R.string.plugin_disabled)).uppercase(Locale.getDefault())

        holder.itemView.setOnClickListener(PluginClickListener(context, plugin, this, position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_plugin, parent, false)
        return EmptyViewHolder(view)
    }
}
