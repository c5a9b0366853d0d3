package cyou.alrira.alrira.activities

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.LogUtils
import cyou.alrira.commons.models.Game
import dialogs.SafeDialog
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.lingala.zip4j.model.ZipParameters

/**
 * At start, asks for what the library needs: access to the games on shared storage first, then
 * (API 33+) permission to post notifications.
 */
suspend fun onCreateTask(activity: MainActivity) {
    val storageGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
    if (!storageGranted) {
        activity.runOnUiThread(MainUiRunnable(activity, 2))
    } else if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        activity.runOnUiThread(MainUiRunnable(activity, 8))
    }
}

/** Hands the fragment that the navigation host shows to found. */
suspend fun onCreateResult(activity: MainActivity, found: (Fragment?) -> Unit) = withContext(Dispatchers.Main) {
    found(activity.supportFragmentManager.getCurrentFragment())
}

suspend fun onNewIntentTask(activity: MainActivity, found: (Fragment?) -> Unit) = onCreateResult(activity, found)

/** Gives the opened file to the launcher, which makes a game entry from it. */
fun MainActivity.handleIntentData(data: Uri, folder: Fragment?) {
    val launcherRef = Ref.ObjectRef<Fragment?>()
    launcherRef.element = folder
    IntentResultHandler(data, this, launcherRef).invoke(null)
}

/** Waits until the navigation host shows the launcher, then keeps it in fragmentRef. */
suspend fun MainActivity.awaitLauncherFragment(fragmentRef: Ref.ObjectRef<LauncherFragment>) {
    while (true) {
        val fragment = withContext(Dispatchers.Main) { supportFragmentManager.getCurrentFragment() }
        if (fragment is LauncherFragment) {
            fragmentRef.element = fragment
            return
        }
        delay(100)
    }
}

/** Plays an opened .swf through the Flash runtime plug-in, as a game of its own folder. */
suspend fun MainActivity.openSwf(file: File) = withContext(Dispatchers.Main) {
    val game = Game(file.nameWithoutExtension, file.absolutePath.hashCode().toUInt().toString(16), file.parent ?: "", file.name, type = "flash")
    LauncherUtils.launchGame(this@openSwf, game)
}

/** Backup: lets the user pick the folder, then writes the backup there (FolderChooserCallback). */
fun MainActivity.createBackup(
    progressDialog: MaterialDialog,
    progressText: AppCompatTextView,
    parameters: ZipParameters,
    otherParameters: ZipParameters,
    password: CharArray
) {
    ZipCleanupCallback(progressDialog, this, progressText, parameters, otherParameters, password).invoke(null)
}

/** Restore: lets the user pick a backup file, then restores it (BackupFileCallback). */
fun MainActivity.restoreBackup(progressDialog: MaterialDialog, progressText: AppCompatTextView, password: CharArray) {
    val chooser = SafeDialog(translatedActivity)
    chooser.title(2131886681)
    chooser.fileChooser(this, filter = { it.isDirectory || it.extension.lowercase() == "zip" },
        selection = BackupFileCallback(progressDialog, this, progressText, password))
    chooser.show()
}

/** Writes the app's start-up log line (version and device) into the app log. */
suspend fun initLogTask() = withContext(Dispatchers.IO) {
    LogUtils.logMessage("Launcher : Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
}
