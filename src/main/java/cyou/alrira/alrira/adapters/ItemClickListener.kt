/*
 * Handles taps for three adapters with one listener type, choosing the action by kind and casting
 * holder and payload to the classes that kind expects. A game menu tap passes the item's title id
 * to the menu adapter's callback. A title suggestion tap replaces the input text with the
 * suggestion's title. A runtime tap builds and shows a dialog describing the runtime, where the
 * install status from the adapter's runtime helper decides which buttons appear and whether the
 * runtime info loader runs.
 */
package cyou.alrira.alrira.adapters

import android.text.method.LinkMovementMethod
import android.view.View
import app.dialogs.DialogClickListener
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.GameMenuItem
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.RuntimeDownloadClickListener
import cyou.alrira.alrira.utilities.RuntimeInfo
import cyou.alrira.alrira.utilities.RuntimeInfoCallback
import cyou.alrira.alrira.utilities.RuntimeInfoLoader
import cyou.alrira.alrira.utilities.RuntimeManager

// kind 0: game menu item, kind 1: game title suggestion, otherwise: runtime info dialog
class ItemClickListener(private val holder: Any, private val kind: Int, private val payload: Any?) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                (holder as GameMenuAdapter).listener(
                    (payload as GameMenuItem).title
                )
            }

            1 -> {
                holder as GameTitleAdapter
                payload as GameEntry?
                holder.inputLayout.editText?.editableText?.clear()
                holder.inputLayout.editText?.editableText?.insert(0, payload?.title)
            }

            else -> {
                holder as RuntimeAdapter
                payload as RuntimeInfo

                // The same helper answers the install status below and is handed to both button
                // listeners.
                val runtimeFinder = holder.runtimeHelper

                // The views below are looked up in the inflated custom layout before the dialog is
                // shown.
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
                // The supported types are mapped to their names and joined with commas before
                // being formatted into the source string resource; two types named A and B give
                // "A, B".
                infoRuntimeSource.text =
                    view.context.getString(
                        R.string.dialog_runtime_info_source_url_text,
                        payload.supportedTypes
                            .map(RuntimeManager::getRuntimeTypeName)
                            .joinToString(", ")

                    )
                // LinkMovementMethod makes the links in the source text respond to taps.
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

                val onSuccess = RuntimeInfoCallback(6)

                val loadRuntimeInfo = RuntimeInfoLoader(
                    view.context,
                    payload,
                    infoRuntimeSource,
                    onSuccess
                )

                // getInstallStatus returns a string resource id that serves here as a status code.
                // A value matching no branch leaves both buttons as the layout defines them.
                when (runtimeFinder.getInstallStatus(payload)) {
                    // Not yet installed: only the download button shows, with its download label.
                    R.string.runtime_action_install -> {
                        infoRuntimeDownloadButton.visibility = View.VISIBLE
                        infoRuntimeInstallButton.visibility = View.GONE
                        infoRuntimeDownloadButton.setText(R.string.dialog_runtime_info_download_button_text)
                    }

                    // Installed: only the install button shows, and the runtime info loader is
                    // run.
                    R.string.runtime_action_installed -> {
                        infoRuntimeDownloadButton.visibility = View.GONE
                        infoRuntimeInstallButton.visibility = View.VISIBLE
                        loadRuntimeInfo()
                    }

                    // Unsupported: neither button is shown.
                    R.string.runtime_action_unsupported -> {
                        infoRuntimeDownloadButton.visibility = View.GONE
                        infoRuntimeInstallButton.visibility = View.GONE
                    }

                    // Update available: both buttons show, the download button is relabelled for
                    // the update, and the loader runs.
                    R.string.runtime_action_update -> {
                        infoRuntimeDownloadButton.visibility = View.VISIBLE
                        infoRuntimeInstallButton.visibility = View.VISIBLE
                        infoRuntimeDownloadButton.setText(R.string.dialog_runtime_info_install_update_button_text)
                        loadRuntimeInfo()
                    }
                }

                // The dialog is shown last, after its labels, buttons and loader call are set up.
                dialog.show()
            }
        }
    }
}
