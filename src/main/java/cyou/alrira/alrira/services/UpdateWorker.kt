/*
 * Performs the same version check as the service, but as a WorkManager Worker that runs
 * synchronously inside doWork. checkForUpdates downloads the version list and keeps each entry
 * whose versionInt is above the installed version code. It then posts the list to the main looper
 * as a CheckingForUpdatesDoneEvent. Any exception from the download or parsing reaches doWork and
 * becomes Result.failure().
 */
package cyou.alrira.alrira.services

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.serialization.Serializable
import org.json.JSONArray
import java.net.URL

class UpdateWorker(
    val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {
    private val logTag = "UpdateWorker"
    private val versionUrl = URL("https://updates.example/assets/json/version.json")

    @Serializable
    data class Update(
        val id: String,
        val name: String,
        val version: String,
        val changelog: String,
        val url: String
    )

    /**
     * WorkManager calls this on a background thread, so the blocking download needs no extra
     * dispatcher.
     */
    override fun doWork(): Result {
        return try {
            checkForUpdates()
            Result.success()
        } catch (_: Exception) {
            Result.failure()
        }
    }

    fun checkForUpdates() {
        Log.d(logTag, "Checking updates...")

        val updates = mutableListOf<UpdateService.Update>()
        // Throws on network errors or on a body that is not a JSON array; doWork catches this.
        val rawVersions = JSONArray(String(versionUrl.readBytes()))

        for (i in 0..<rawVersions.length()) {
            val version = rawVersions.getJSONObject(i)
            val id = version.optString("id", "")
            val name = version.optString("name", "")
            val displayVersion = version.optString("version", "")
            // A missing versionInt defaults to 0, so it never counts as newer than an installed
            // positive code.
            val versionCode = version.optInt("versionInt", 0)
            val changelog = version.optString("changelog", "")
            val url = version.optString("url", "")

            // Only entries where both id and name are blank are skipped
            if (id.isBlank() and name.isBlank()) {
                continue
            }

            // Uninstalled packages throw here and are skipped by the empty catch, so they are
            // never listed.
            try {
                val installedVersionCode = context.packageManager.getPackageInfo(id, PackageManager.GET_META_DATA).versionCode

                if (installedVersionCode < versionCode) {
                    updates.add(UpdateService.Update(id, name, displayVersion, changelog, url))
                }
            } catch (_: Exception) {}
        }

        // The event receives this worker rather than a service, and the handler runs it on the
        // main thread.
        Handler(Looper.getMainLooper()).post(CheckingForUpdatesDoneEvent(this, updates))
    }
}
