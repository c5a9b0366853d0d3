/*
 * Installs the support files for one runtime type under an AlriRa/RTP folder on external storage.
 * isInstalled looks for an app subfolder named through runtimeNames, and showInstallDialog
 * branches on that result. For mkxp-z it copies the bundled sound font in the background; for the
 * other types it asks the user, and the answers lead to DialogCallback or GameFolderFilter.
 * showFileChooser opens a chooser filtered by GameFolderFilter that hands the picked file to
 * ExtractRtpCallback. The mutable service fields are shared with ExtractServiceConnection and the
 * extraction jobs.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.os.Environment
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.FileFilter
import com.afollestad.materialdialogs.files.fileChooser
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.getStringSetting
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import uk.co.armedpineapple.innoextract.service.ExtractService

class RuntimeInstaller(val context: Context, val type: String) {
    /**
     * This class only declares these service fields, and code handed this instance, such as
     * downloadCallback, can set them.
     */
    var extractService: ExtractService? = null
    var serviceBound = false
    /** Set while ExtractService is bound (ExtractServiceConnection); RtpExtractRtpJob waits for it. */
    var extracting = false
    /**
     * This is the root path that isInstalled and getRuntimeDir extend with the runtime folder
     * name.
     */
    val rtpDir = Environment.getExternalStorageDirectory().absolutePath + File.separator + "AlriRa" + File.separator + "RTP"

    @Suppress("DEPRECATION")
    val externalRtpDir = context.getExternalFilesDir(null)?.absolutePath + File.separator + "RTP"
    val downloadUrl = "https://www.rpgmakerweb.com/run-time-package"

    val xpFileName = "xp_rtp104e.exe"
    val vxFileName = "vx_rtp102e.zip"
    val aceFileName = "RPGVXAce_RTP.zip"

    /**
     * Maps type keys to folder names under rtpDir. A type that is not listed puts the text null
     * into the paths built below.
     */
    val runtimeNames = mapOf(
        "rpgmxp" to "RPGXP",
        "rpgmvx" to "RPGVX",
        "rpgmvxace" to "RPGVXACE",
        "mkxp-z" to "mkxp-z",
    )

    /**
     * The connection is given this instance and, per the note on extracting, sets that flag while
     * the service is bound.
     */
    val downloadCallback = ExtractServiceConnection(this)

    /**
     * Example: type rpgmvx checks rtpDir/RPGVX/app.
     */
    fun isInstalled() = File(rtpDir + File.separator + this.runtimeNames[this.type] + File.separator + "app").exists()

    @Suppress("DEPRECATION")
    fun showInstallDialog() {
        if (!isInstalled()) {
            // mkxp-z needs no user file: the sound font asset is copied on IO behind a
            // non-cancelable dialog, and DialogCallback built with 0 runs when the job finishes.
            if (this.type == "mkxp-z") {
                val progressDialog = SafeDialog(context).apply {
                    message(R.string.message_mkxp)
                    cancelable(false)
                }
                progressDialog.show()
                val job = CoroutineScope(Dispatchers.IO).async { copySoundFont(this@RuntimeInstaller) }
                job.invokeOnCompletion(DialogCallback(progressDialog, this, 0))
            } else {
                // This shadows the property with a display name for the message, and any other
                // type gets an empty name.
                val type = when (type) {
                    "rpgmxp" -> "RPG Maker XP"
                    "rpgmvx" -> "RPG Maker VX"
                    "rpgmvxace" -> "RPG Maker VX Ace"
                    else -> ""
                }
                val dialog = SafeDialog(context)
                // Yes goes to DialogCallback built from this installer and the dialog, and No
                // invokes GameFolderFilter built with 0.
                dialog.message(text = dialog.context.resources.getString(R.string.message_runtime, type))
                    .positiveButton(R.string.yes, click = DialogCallback(this, dialog))
                    .negativeButton(R.string.no, click = GameFolderFilter(this, 0)::invoke)
                dialog.show()
            }
        } else {
            val dialog = MaterialDialog(context)
                .message(R.string.message_installed)
                .positiveButton(R.string.ok)
            dialog.show()
        }
    }

    fun showInvalidFileDialog() {
        SafeDialog(context)
            .message(R.string.message_invalid)
            .positiveButton(R.string.ok, click = null)
            .show()
    }

    @Suppress("DEPRECATION")
    fun showFileChooser() {
        // The chooser's predicate wraps GameFolderFilter built with 1 and casts its result to
        // Boolean.
        val fileChooserFilter: FileFilter = { GameFolderFilter(this, 1)(it) as Boolean }
        val dialog = SafeDialog(context)
            .title(R.string.title_chooser)
            .negativeButton(R.string.cancel, click = null)
            .positiveButton(R.string.no, click = null)
        val app: Map<String, PrimitiveData> = AppHelpers.getSettings().app
        // The chooser opens in the defFolder setting, or in the external storage root when that
        // setting is unset.
        val folder = getStringSetting(
            app,
            "defFolder",
            Environment.getExternalStorageDirectory().absolutePath
        )
        dialog.fileChooser(
            dialog.context,
            File(folder),
            fileChooserFilter,
            selection = ExtractRtpCallback(this)
        )
        dialog.show()
    }

    fun showErrorDialog() {
        SafeDialog(context)
            .message(R.string.message_error)
            .positiveButton(R.string.ok, click = null)
            .show()
    }

    /**
     * Public entry point that delegates to the companion's private copy routine.
     */
    fun copySoundFont() = copySoundFont(this)

    companion object {
        private fun copySoundFont(installer: RuntimeInstaller) {
            // Creating the app folder here is enough to make isInstalled report true for this
            // type.
            val target = File(installer.getRuntimeDir() + "/app/sf.sf2")
            val targetDir = target.parentFile

            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }

            // use closes both streams even when the copy throws, and the exception goes on to the
            // calling job.
            installer.context.assets.open("sf.sf2").use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output, 8 * 1024) } // Copy with a buffer size of 8KB
            }
        }
    }

    fun getRuntimeDir(): String {
        // Returns the same base path that isInstalled extends with app.
        return rtpDir + File.separator + this.runtimeNames[this.type]
    }
}
