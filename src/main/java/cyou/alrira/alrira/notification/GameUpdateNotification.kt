/*
 * Builds a tap-to-open notification announcing a new version of one game entry, and posts it while
 * recording that entry's id and version in update-ignore.json under the app's files directory. The
 * constructor does all the building: on Android 8.0 and later it registers the shared channel,
 * then stores the finished notification, so showNotification only has to post it. showNotification
 * launches the file update on an IO coroutine and posts right away, so posting never waits for the
 * write or its outcome.
 */
package cyou.alrira.alrira.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.utilities.GameEntry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GameUpdateNotification(private val context: Context, private val game: GameEntry) {
    /**
     * Notification id used when posting; the same game always reuses it, so a newer post replaces
     * an older one for that game.
     */
    private val gameId: Int
    private var notification: Notification? = null

    fun showNotification() {
        val gameId = game.id.toInt()
        val version = game.version
        // A null or blank version skips only the file update; the notification is still posted
        // below.
        if (version != null && version.isNotBlank()) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    var ignoredGames: MutableList<String> = mutableListOf()
                    val ignoreUpdateFile = File("${context.filesDir.absolutePath}/update-ignore.json")
                    if (ignoreUpdateFile.exists()) {
                        try {
                            val text = ignoreUpdateFile.readText()
                            // A file that cannot be read or parsed as a JSON list of strings
                            // resets to an empty list, so the rewrite below replaces its old
                            // contents with this one key.
                            ignoredGames = Json.decodeFromString<MutableList<String>>(text)
                        } catch (e: Exception) {
                            ignoredGames = mutableListOf()
                        }
                    }
                    // The key is the id, two colons, then the version with double quotes turned
                    // into tildes: id 42 and version 1.2"b give 42::1.2~b. An existing key leaves
                    // the file untouched.
                    if (!ignoredGames.contains("$gameId::${version.replace("\"", "~")}")) {
                        ignoredGames.add("$gameId::${version.replace("\"", "~")}")
                        // Save the updated ignore list
                        val jsonString = Json.encodeToString(ignoredGames)
                        ignoreUpdateFile.writeText(jsonString)
                        Log.d("GameUpdate", "Ignored $gameId::$version")
                    }
                } catch (e: Exception) {
                    // Any read, write or encoding failure is only logged; the caller is not told.
                    Log.d("GameUpdate", Log.getStackTraceString(e))
                }

            }
        }
        // init always assigns notification, so the let body runs on every call.
        notification?.let { NotificationManagerCompat.from(context).notify(this.gameId, it) }
    }

    companion object {
        private const val CHANNEL_ID = "GameUpdateChannel"
    }

    init {
        gameId = game.id.toInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = context.getString(R.string.notification_gameupdate_channel_name)
            val description = context.getString(R.string.notification_gameupdate_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        // The game's title and new version; a tap opens the app with the catalog entry
        // (MainActivity.onNewIntent's game-update action).
        val intent = Intent(context, MainActivity::class.java).setAction(MainActivity.GAME_UPDATE_ACTION)
            .putExtra("id", gameId).putExtra("version", game.version).putExtra("links", game.links)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code gameId keeps each game's PendingIntent separate, and FLAG_UPDATE_CURRENT
        // swaps in the newest extras when the same game is built again; FLAG_IMMUTABLE stops the
        // receiving side from altering the intent.
        notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_update)
            .setContentTitle(game.title)
            .setContentText(context.getString(R.string.notification_gameupdate_content_text, game.version))
            .setContentIntent(PendingIntent.getActivity(context, gameId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
    }
}
