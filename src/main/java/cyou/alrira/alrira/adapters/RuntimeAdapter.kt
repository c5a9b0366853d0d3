/*
 * Lists the runtimes in runtimeList as item_game rows, each holder sharing the adapter's
 * runtimeHelper. Binding prefers the installed package's icon and label. When the package cannot
 * be read, it falls back to the runtime's own record. A tap goes to ItemClickListener in mode 2
 * with that runtime.
 */
package cyou.alrira.alrira.adapters

import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import coil.load

import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.CatalogAPI
import cyou.alrira.alrira.utilities.RuntimeManager
import cyou.alrira.alrira.utilities.RuntimeInfo

class RuntimeAdapter(
    private val runtimeList: ArrayList<RuntimeInfo>,
    val runtimeHelper: RuntimeManager,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val holder = holder as RuntimeViewHolder
        val runtime = runtimeList[position]

        var packageName = runtime.packageName

        // These lookups are typed non-null, so the layout must contain all five IDs or binding
        // throws.
        val runtimeImage: AppCompatImageView = holder.itemView.findViewById(R.id.corner_image)
        val runtimeTitle: TextView = holder.itemView.findViewById(R.id.title)
        val runtimeVersion: TextView = holder.itemView.findViewById(R.id.version)
        val runtimeType: TextView = holder.itemView.findViewById(R.id.type)
        val installStatus: TextView = holder.itemView.findViewById(R.id.webversion)
        val runtimeManager = holder.runtimeManager

        // If the package is not installed, the icon lookup throws and gives null. The row then
        // loads a remote image named after the package.
        val d =
            try {
                runtimeManager.packageManager.getApplicationIcon(packageName)
            } catch (_: Exception) {
                null
            }

        if (d != null) {
            runtimeImage.load(d)
        } else {
            val remoteUrl = CatalogAPI.at("https://alrira.net/assets/img/runtimes/$packageName.png")
            runtimeImage.load(remoteUrl)
        }

        // Without a readable installed package, the name falls back to the runtime's label, or to
        // the package name when that label is blank.
        val displayName =
            try {
                @Suppress("deprecation")
                val pm = runtimeManager.packageManager
                val ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                pm.getApplicationLabel(ai).toString()
            } catch (_: Exception) {
                runtime.label.ifBlank { packageName }
            }

        runtimeTitle.text = displayName
        runtimeVersion.text = runtime.versionName
        // Each supported type is turned into its display name, and the names are joined with
        // commas into one line.
        runtimeType.text =
            runtime.supportedTypes.map { RuntimeManager.getRuntimeTypeName(it) }.joinToString(", ")

        installStatus.setText(runtimeManager.getInstallStatus(runtime))

        holder.itemView.setOnClickListener(
            ItemClickListener(
                this,
                2,
                runtime,
            ),
        )
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return RuntimeViewHolder(
            inflater.inflate(R.layout.item_game, parent, false),
            runtimeHelper,
        )
    }

    override fun getItemCount(): Int {
        return runtimeList.size
    }
}
