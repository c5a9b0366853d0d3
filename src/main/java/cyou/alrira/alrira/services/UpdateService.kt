/*
 * Runs a one-shot foreground service that downloads a JSON array of app versions and lists each
 * entry whose versionInt is above the installed version code of the package named by its id.
 * onCreate first creates the notification channel on API 26 and later, then calls startForeground
 * with an ongoing notification. It then does the download and package lookups in a coroutine on
 * Dispatchers.IO. The resulting list is posted to the main looper as a
 * CheckingForUpdatesDoneEvent, and the service stops itself once the coroutine completes.
 */
package cyou.alrira.alrira.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.UiErrorHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.json.JSONArray
import java.net.URL

class UpdateService : Service() {

    /**
     * One listed update; version holds the display string, not the numeric code used for the
     * comparison.
     */
    @Serializable data class Update(
        val id: String, val name: String, val version: String, val changelog: String, val url: String
    )

    private val notificationId = 55827
    private val channelId = "AlriRa.Update"
    private val versionUrl = URL("https://updates.example/assets/json/version.json")

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Channels exist only from API 26, and the notification below needs channelId to be
        // registered there; IMPORTANCE_LOW posts it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.updates)
            val descriptionText = getString(R.string.updates_desc)
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setDescription(descriptionText)
            }

            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Ongoing and not auto-cancelled, so the user cannot dismiss it while the check runs.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_update)
            .setContentTitle(getString(R.string.updates))
            .setContentText(getString(R.string.checking_for_updates))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(getString(R.string.checking_for_updates))
            )
            .setOngoing(true)
            .setAutoCancel(false)
            .build()

        // Must run before the network work so the service is in the foreground for the whole
        // check.
        startForeground(notificationId, notification)

        // UiErrorHandler is passed as a context element of the launched coroutine.
        CoroutineScope(Dispatchers.IO).launch(UiErrorHandler(this@UpdateService)) {
            val updates = mutableListOf<Update>()
            // Reads the whole response into memory and blocks this IO thread; JSONArray throws if
            // the body is not a JSON array.
            val rawVersions = JSONArray(String(versionUrl.readBytes()))

            for (i in 0..<rawVersions.length()) {
                val version = rawVersions.getJSONObject(i)
                val id = version.optString("id", "")
                val name = version.optString("name", "")
                val displayVersion = version.optString("version", "")
                // A missing versionInt becomes 0, so an installed app with a positive version code
                // is never listed for that entry.
                val versionCode = version.optInt("versionInt", 0)
                val changelog = version.optString("changelog", "")
                val url = version.optString("url", "")

                // Only entries where both id and name are blank are skipped
                if (id.isBlank() and name.isBlank()) {
                    continue
                }

                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, and the empty catch skips that entry.
                    val installedVersionCode = packageManager.getPackageInfo(id, PackageManager.GET_META_DATA).versionCode

                    // Example: installed code 10 and versionInt 12 adds the entry; 12 against 12
                    // does not.
                    if (installedVersionCode < versionCode) {
                        updates.add(Update(id, name, displayVersion, changelog, url))
                    }
                } catch (_: Exception) {}
            }

            // Handler.post runs the event on the main thread.
            Handler(Looper.getMainLooper()).post(
                CheckingForUpdatesDoneEvent(this@UpdateService, updates)
            )
        }.invokeOnCompletion {
            // The service only lives for a single check
            stopSelf()
        }
    }
}
