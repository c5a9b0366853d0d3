/*
 * Performs the same unreferenced game-folder cleanup as ClearCacheService, but as a WorkManager
 * task: doWork runs clearCache synchronously on the worker's background thread and reports the
 * outcome. Candidates come from external storage under AlriRa/games, entries in AlriRa.gameMap
 * keep the folders their paths contain, and only 12-character lowercase hex names get deleted.
 */
package cyou.alrira.alrira.services

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import cyou.alrira.alrira.AlriRa
import java.io.File

class ClearCacheWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val TAG = "ClearCacheWorker"

    override fun doWork(): Result {
        return try {
            clearCache()
            Result.success()
        } catch (e: Exception) {
            // Any exception ends the run as failure rather than retry; folders already deleted
            // stay deleted.
            Result.failure()
        }
    }

    private fun clearCache() {
        Log.d(TAG, "Clearing cache...")
        val deleteFolders = mutableListOf<String>()

        File("${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games").listFiles()?.forEach {
            if(it.isDirectory) {
                deleteFolders.add("${it.absolutePath}")
            }
        }
        AlriRa.gameMap.map.values.forEach {
            val found = deleteFolders.lastOrNull { folder ->
                it.folder.contains(folder)
            }
            if(!found.isNullOrBlank()) {
                deleteFolders.remove(found)
            }
        }
        for(folder in deleteFolders) {
            Log.d(TAG, "Deleting folder ${folder}");
            val folderNameOnly = File(folder).name
            // if the name is not a 12 character all lowercase hex string, ignore it
            if(folderNameOnly.length != 12 || !folderNameOnly.matches("^[0-9a-f]+$".toRegex())) {
                continue;
            }
            // The boolean from deleteRecursively is ignored, so a partly deleted folder still
            // counts toward success.
            File(folder).deleteRecursively()
        }
    }
}
