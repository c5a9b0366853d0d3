/*
 * Handles a click on a runtime download entry. On API 26 and later, if the app cannot request
 * package installs, it opens the system screen for this app's unknown-sources permission and
 * downloads nothing. Otherwise it shows a non-cancelable progress dialog, starts downloadRuntime
 * on the IO dispatcher with that dialog's bar and label, and dismisses the dialog it was given.
 */
package cyou.alrira.alrira.utilities

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import cyou.alrira.alrira.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class RuntimeDownloadClickListener(
    private val finder: RuntimeManager,
    private val context: Context,
    private val runtimeInfo: RuntimeInfo,
    private val dialog: MaterialDialog
) : View.OnClickListener {
    @Suppress("DEPRECATION")
    @TargetApi(26)
    override fun onClick(v: View?) = if (Build.VERSION.SDK_INT >= 26 &&
        !finder.packageManager.canRequestPackageInstalls()
    ) {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context, and after
        // granting the permission the user must click again to download.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse("package:${context.packageName}")),
            null
        )
    } else {
        val dialogBuilder = MaterialDialog(context)
            .customView(viewRes = R.layout.progress, scrollable = false)
            .cancelable(false)

        // The dialog is shown before its custom view is searched, so the label and bar already
        // exist when they are set up.
        dialogBuilder.show()

        val label = dialogBuilder.getCustomView().findViewById<TextView>(R.id.label)
        val progress = dialogBuilder.getCustomView().findViewById<ProgressBar>(R.id.progress)
        // The bar is set to determinate with a range of 0 to 100, so progress is given as a
        // percentage.
        progress.isIndeterminate = false
        progress.max = 100
        progress.progress = 0

        label.text = context.getString(R.string.downloading, "")

        // The returned Deferred is discarded, so the download runs detached on an IO thread and
        // drives the label, bar and new dialog itself.
        CoroutineScope(Dispatchers.IO).async {
            downloadRuntime(runtimeInfo, finder, progress, label, context, dialogBuilder)
        }

        // The dialog passed in closes at once, without waiting for the download.
        dialog.dismiss()
    }
}
