package cyou.alrira.alrira.activities

import android.util.Log
import app.AppHelpers
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.LogUtils
import dialogs.SafeDialog
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters

/**
 * Writes a backup of the library (the configuration folder: game map, settings) into folder: the
 * folder is first packed with parameters into a temporary archive, which then goes, with
 * otherParameters and the password, into AlriRa-backup.zip.
 */
fun MainActivity.writeBackup(
    backupZipRef: Ref.ObjectRef<ZipFile>,
    folder: File,
    password: CharArray,
    firstTempZipRef: Ref.ObjectRef<ZipFile>,
    secondTempZipRef: Ref.ObjectRef<ZipFile>,
    thirdTempZipRef: Ref.ObjectRef<ZipFile>,
    parameters: ZipParameters,
    otherParameters: ZipParameters
) {
    val configuration = ZipFile(File(cacheDir, "configuration.zip"))
    configuration.file.delete()
    firstTempZipRef.element = configuration
    configuration.addFolder(AppHelpers.getConfigurationDir(), parameters)

    val backup = ZipFile(File(folder, "AlriRa-backup.zip"), password)
    backup.file.delete()
    backupZipRef.element = backup
    backup.addFile(configuration.file, otherParameters)
}

/** Restores a backup made by writeBackup through extractDir, then reloads settings and game map. */
fun MainActivity.restoreBackup(file: File, password: CharArray, extractDir: File) {
    ZipFile(file, password).extractAll(extractDir.absolutePath)
    ZipFile(File(extractDir, "configuration.zip")).extractAll(AppHelpers.getConfigurationDir().absolutePath)
    AlriRa.settings = SettingsFactory.load()
    AlriRa.gameMap = GameMapLoader.load()
}

/** Tells where the backup was written (action 1, after a backup finished). */
class BackupRunnable(private val activity: MainActivity, private val action: Int, private val backupZipRef: Ref.ObjectRef<*>) : Runnable {
    override fun run() {
        val dialog = SafeDialog(activity.translatedActivity)
        dialog.title(2131886146)
        dialog.message(text = (backupZipRef.element as ZipFile?)?.file?.absolutePath ?: "")
        dialog.show()
    }
}

/** Keeps a failed backup (mode 0) or restore (mode 1) job in the app log; its completion handler shows the result. */
class CoroutineErrorHandler(private val activity: MainActivity, private val mode: Int) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogUtils.logMessage((if (mode == 0) "Backup : " else "Restore : ") + Log.getStackTraceString(exception))
    }
}
