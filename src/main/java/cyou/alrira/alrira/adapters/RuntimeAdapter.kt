package cyou.alrira.alrira.adapters

import android.content.pm.PackageManager
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import app.dialogs.DialogClickListener

import coil.load

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.RuntimeDownloadClickListener
import cyou.alrira.alrira.utilities.RuntimeManager
import cyou.alrira.alrira.utilities.RuntimeInfo
import cyou.alrira.alrira.utilities.RuntimeInfoCallback
import cyou.alrira.alrira.utilities.RuntimeInfoLoader

/**
 * Lists runtime packages; runtimeHelper is passed to every view holder as it is created.
 */
class RuntimeAdapter(
    private val runtimeList: ArrayList<RuntimeInfo>,
    private val runtimeHelper: RuntimeManager,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val holder = holder as RuntimeViewHolder
        val runtime = runtimeList[position]

        var packageName = runtime.packageName

        val runtimeImage: AppCompatImageView = holder.itemView.findViewById(R.id.corner_image)
        val runtimeTitle: TextView = holder.itemView.findViewById(R.id.title)
        val runtimeVersion: TextView = holder.itemView.findViewById(R.id.version)
        val runtimeType: TextView = holder.itemView.findViewById(R.id.type)
        val installStatus: TextView = holder.itemView.findViewById(R.id.webversion)
        val runtimeManager = holder.runtimeManager

        // Asks for the icon of the installed package. Any failure, such as the package not being
        // installed, gives null instead of throwing.
        val d =
            try {
                runtimeManager.packageManager.getApplicationIcon(packageName)
            } catch (_: Exception) {
                null
            }

        if (d != null) {
            runtimeImage.load(d)
        } else {
            // With no local icon, load a remote image named after the package.
            val remoteUrl = "https://alrira.net/assets/img/runtimes/$packageName.png"
            runtimeImage.load(remoteUrl)
        }

        // Prefer the label the installed package reports. If that lookup throws, use
        // runtime.label, or the package name when the label is blank.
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
        // Two supported types show as "A, B"; an empty list leaves the text empty.
        runtimeType.text =
            runtime.supportedTypes.map { RuntimeManager.getRuntimeTypeName(it) }.joinToString(", ")

        installStatus.text = runtimeManager.getInstallStatus(runtime)

        // The listener carries this runtime, so a click acts on the runtime bound at that moment.
        holder.itemView.setOnClickListener { showRuntimeInfo(it, runtime) }
    }

    /**
     * Shows the runtime's details, with buttons to download, update or uninstall it.
     */
    private fun showRuntimeInfo(view: View, payload: RuntimeInfo) {
        val runtimeFinder = runtimeHelper

        // All views are looked up and wired from the dialog's custom view before show() is
        // called at the end.
        val dialog =
            MaterialDialog(view.context)
                .customView(R.layout.runtime_info_detail_dialog)

        val infoRuntimeName =
            dialog.getCustomView()
                .findViewById<MaterialTextView>(R.id.dialog_runtime_info_runtime_name)
        val infoRuntimeVersion =
            dialog.getCustomView()
                .findViewById<MaterialTextView>(R.id.dialog_runtime_info_runtime_version)
        val infoRuntimeSource =
            dialog.getCustomView()
                .findViewById<MaterialTextView>(R.id.dialog_runtime_info_runtime_source)
        val infoRuntimeDownloadButton =
            dialog.getCustomView()
                .findViewById<MaterialButton>(R.id.dialog_runtime_info_download_button)
        val infoRuntimeInstallButton =
            dialog.getCustomView()
                .findViewById<MaterialButton>(R.id.dialog_runtime_info_install_button)

        infoRuntimeName.text = payload.label
        infoRuntimeVersion.text = payload.versionName
        infoRuntimeSource.text =
            view.context.getString(
                R.string.dialog_runtime_info_source_url_text,
                payload.supportedTypes
                    .map(runtimeFinder::getRuntimeTypeName)
                    .joinToString(", ")

            )
        // Makes links in the source text clickable; without it they render as plain text.
        infoRuntimeSource.movementMethod = LinkMovementMethod.getInstance()

        infoRuntimeInstallButton.setOnClickListener(
            DialogClickListener(
                2,
                runtimeFinder,
                payload,
                dialog
            )
        )

        infoRuntimeDownloadButton.setOnClickListener(
            RuntimeDownloadClickListener(runtimeFinder, view.context, payload, dialog)
        )

        // The loader fills infoRuntimeSource, so it runs only in the branches below where
        // the runtime is installed.
        val onSuccess = RuntimeInfoCallback(6)

        val loadRuntimeInfo = RuntimeInfoLoader(
            view.context,
            payload,
            infoRuntimeSource,
            onSuccess
        )

        // getInstallStatus returns a string resource id. A status not listed here leaves
        // both buttons as the layout defines them and loads no extra info.
        when (runtimeFinder.getInstallStatus(payload)) {
            R.string.dialog_runtime_info_status_downloadable -> {
                infoRuntimeDownloadButton.visibility = View.VISIBLE
                infoRuntimeInstallButton.visibility = View.GONE
                // The same download button is relabelled for updates below, so its text is
                // set in each branch that shows it.
                infoRuntimeDownloadButton.setText(R.string.dialog_runtime_info_download_button_text)
            }

            R.string.dialog_runtime_info_status_installed -> {
                infoRuntimeDownloadButton.visibility = View.GONE
                infoRuntimeInstallButton.visibility = View.VISIBLE
                loadRuntimeInfo()
            }

            R.string.dialog_runtime_info_status_unavailable -> {
                infoRuntimeDownloadButton.visibility = View.GONE
                infoRuntimeInstallButton.visibility = View.GONE
            }

            R.string.dialog_runtime_info_status_update_available -> {
                infoRuntimeDownloadButton.visibility = View.VISIBLE
                infoRuntimeInstallButton.visibility = View.VISIBLE
                // When an update is available, both buttons show and the download button
                // acts as an update button.
                infoRuntimeDownloadButton.setText(R.string.dialog_runtime_info_install_update_button_text)
                loadRuntimeInfo()
            }
        }

        dialog.show()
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
