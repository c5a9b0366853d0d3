/*
 * Runs the game-folder cleanup once per service creation: onCreate registers a low-importance
 * channel, enters the foreground with a silent notification that a tap does not dismiss, then
 * scans and deletes on an IO coroutine. Errors in the job go to UiErrorHandler as the coroutine's
 * exception handler, and stopSelf runs when the job completes in any way, ending the foreground
 * state.
 */
package cyou.alrira.alrira.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.UiErrorHandler
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Foreground service that deletes game folders no longer referenced by any entry in
 * AlriRa.gameMap. It stops itself when the job ends, whether it succeeds or fails.
 */
class ClearCacheService : Service() {

    companion object {
        const val defaultValue = 0
    }

    private val TAG = "ClearCacheService"
    private val notificationId = 3244
    private val channelId = "AlriRa.CacheClear"

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_clear_cache_channel_name)
            val descriptionText = getString(R.string.notification_clear_cache_channel_description)
            // Low importance together with setSilent keeps the progress notice from making sound.
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel =
                NotificationChannel(channelId, name, importance).apply {
                    description = descriptionText
                }

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notification_clear_cache_content_title))
            .setContentText(getString(R.string.notification_clear_cache_content_text))
            .setStyle(
                NotificationCompat.BigTextStyle()
                .bigText(getString(R.string.notification_clear_cache_content_text))
            )
            .setSilent(true)
            .setAutoCancel(false)
        // Entered before the work launches so the service runs in the foreground for the whole
        // job.
        startForeground(notificationId, builder.build())
        CoroutineScope(Dispatchers.IO).launch(UiErrorHandler(this@ClearCacheService)) {
            Log.d(TAG, "Clearing cache")
            val deleteFolders = mutableListOf<String>()
            // listFiles returns null when the games folder is missing or unreadable, leaving
            // nothing to delete.
            File("${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games").listFiles()?.forEach {
                if(it.isDirectory) {
                    deleteFolders.add("${it.absolutePath}")
                }
            }
            AlriRa.gameMap.map.values.forEach {
                // An entry keeps a folder when its own folder path contains that folder's absolute
                // path, e.g. .../games/0123456789ab/data keeps .../games/0123456789ab; each entry
                // removes at most one candidate, the last match.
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
                File(folder).deleteRecursively()
            }
        }.invokeOnCompletion {
            // Runs on success, failure or cancellation alike.
            stopSelf()
        }
    }
}
