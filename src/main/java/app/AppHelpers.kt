/*
 * Lazily creates app-wide objects, stores them in AlriRa's static fields on first request and
 * returns the stored instance afterwards. It also resolves the configuration directory under the
 * app's files directory. The getters need AlriRa.applicationContext or the loaders to be usable at
 * first call. scheduleGameMapSave hands saving of the game map to WorkManager as a one-time job.
 */
package app

import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.GameMap
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.AppConstants
import cyou.alrira.alrira.utilities.RuntimeManager
import java.io.File

object AppHelpers {
    @JvmStatic
    fun getConfigurationDir(): File {
        val configDir = File("${AlriRa.applicationContext!!.filesDir.absolutePath}/configuration")

        // mkdirs reports failure by returning false rather than throwing, so only exceptions such
        // as SecurityException reach the catch. The File is returned whether or not the directory
        // now exists.
        try {
            if (!configDir.exists()) {
                configDir.mkdirs()
            }
        } catch (e: Exception) {
            Log.d("AlriRa", Log.getStackTraceString(e))
        }
        return configDir
    }

    fun getConfigStore(): AppConstants {
        if (AlriRa.fileUtils == null) {
            AlriRa.fileUtils = AppConstants
        }
        return AlriRa.fileUtils!!
    }

    fun getGameMap(): GameMap {
        if (AlriRa.gameMap == null) {
            AlriRa.gameMap = GameMapLoader.load()
        }
        return AlriRa.gameMap!!
    }

    fun getFileHelper(): RuntimeManager {
        if (AlriRa.storage == null) {
            AlriRa.storage = RuntimeManager(AlriRa.applicationContext!!)
        }
        return AlriRa.storage!!
    }

    fun getSettings(): Settings {
        if (AlriRa.settings == null) {
            AlriRa.settings = SettingsFactory.load()
        }
        return AlriRa.settings!!
    }

    fun scheduleGameMapSave() {
        val saveRequest = OneTimeWorkRequestBuilder<AlriRa.Companion.GameMapSaveWorker>()
            .build()

        WorkManager.getInstance(AlriRa.applicationContext!!).enqueue(saveRequest)
    }

}
