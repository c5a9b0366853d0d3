/*
 * Prepares, but does not post, a notification telling the user an update is available; tapping it
 * opens UpdateActivity with the whole update serialized as JSON. The constructor registers the
 * channel on Android 8.0 and later and computes id, and build must then be called before
 * notification is non-null. Posting the result is left to whoever holds the instance.
 */
package cyou.alrira.alrira.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.UpdateActivity
import cyou.alrira.alrira.services.UpdateService
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class UpdateNotification(private val context: Context, private val update: UpdateService.Update){
    /**
     * Hash of the update's id, so instances for equal ids share the value.
     */
    val id: Int
    var notification: Notification? = null

    companion object {
        private const val CHANNEL_ID = "AlriRa.Update"
    }

    init {
        id = update.id.hashCode()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = context.getString(R.string.notification_update_channel_name)
            val description = context.getString(R.string.notification_update_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun build() {
        // Every instance uses request code 0, so the action below carries the update id and
        // current time to make each Intent distinct; PendingIntent matching ignores extras, and
        // without that a later build could get back an earlier intent holding a stale update.
        val appUpdateIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, UpdateActivity::class.java).also {
                // Requires UpdateService.Update to be serializable with kotlinx.serialization;
                // UpdateActivity receives it as a string under the key update.
                it.putExtra("update", Json.encodeToString(update))
            }.setAction("AlriRa.Update.ACTION-${update.id}-${System.currentTimeMillis()}").setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_update_channel_name))
            .setContentText(context.getString(R.string.notification_update_content_text, update.name))
            .setContentIntent(appUpdateIntent)
            .setAutoCancel(true)
            .setStyle(
                NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.notification_update_content_text, update.name))
            )

        // Until build runs, notification stays null.
        notification = builder.build()
    }
}
