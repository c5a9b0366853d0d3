/*
 * Keeps a MediaProjection alive inside a foreground service so the screen can be captured. Each
 * start intent carries a "code" result and a "data" intent. For each one, the service builds a
 * silent, low-priority, ongoing notification, calls startForeground with it, and then replaces any
 * earlier projection with a new one. An intent whose action is exactly "STOP" instead stops the
 * projection, cancels that notification and stops the service. The projection and its inputs sit
 * in public fields, and onBind hands out one binder with no members of its own.
 */
package cyou.joiplay.commons.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

import cyou.joiplay.commons.R

import java.util.Objects

class ScreenRecorderService: Service() {

    /**
     * This id names both the channel created on O and later and the channel the builder posts to.
     * Because it is not empty, the O branch below also strips sound, lights and vibration from the
     * builder.
     */
    private val channelId: String = "AlriRa"
    /**
     * The same id goes to startForeground and to cancel in the STOP branch, so a STOP removes the
     * notification an earlier start posted.
     */
    private val notificationId: Int = 5869744
    /**
     * Refreshed from the "code" extra on every start; the fallback -1, used when the extra is
     * absent, is also the value of Activity.RESULT_OK.
     */
    var resultCode: Int = -1
    var projectionData: Intent? = null
    /**
     * Holds at most one projection: each start stops the old one before replacing it, and STOP
     * stops it and leaves null.
     */
    var mediaProjection: MediaProjection? = null
    private val binder = ScreenRecorderBinder()

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    inner class ScreenRecorderBinder: Binder()

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        /**
         * The nullable equals with ignoreCase false needs an exact, case-sensitive match, and a
         * null action compares false, so plain start intents fall through to the setup path.
         */
        if (intent.action.equals("STOP", false)) {
            mediaProjection?.stop()
            mediaProjection = null
            NotificationManagerCompat.from(this).cancel(notificationId)
            stopSelf()
            return START_NOT_STICKY
        }

        /**
         * Channels exist only from O on; calling createNotificationChannel on every start is
         * allowed, since re-creating a channel with the same id keeps the existing channel's
         * importance.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.screen_recorder)
            val content = getString(R.string.screen_recorder_notification_content)
            val nc = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            nc.description = content
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(nc)
        }

        val context = this
        val id = channelId
        val actions = ArrayList<NotificationCompat.Action>()
        val persons = ArrayList<Person>()
        val invisibleActions = ArrayList<NotificationCompat.Action>()

        /**
         * n only holds default values that the builder copies below; the notification handed to
         * startForeground comes from the builder, not from n.
         */
        val n = Notification()
        n.`when` = System.currentTimeMillis()
        n.audioStreamType = -1
        var people: List<String>? = ArrayList()

        n.icon = R.drawable.screen_recorder_notification

        val builder: Notification.Builder
        /**
         * Title and text are cut to their first 5120 characters, so a 6000-character string keeps
         * characters 0 through 5119.
         */
        var trimmedMessageText: CharSequence? = context.resources.getString(R.string.screen_recorder)
        if (trimmedMessageText != null && trimmedMessageText.length > 5120) {
            trimmedMessageText = trimmedMessageText.subSequence(0, 5120)
        }
        var trimmedMessageText2: CharSequence? = context.resources.getString(R.string.screen_recorder_notification_content)
        if (trimmedMessageText2 != null && trimmedMessageText2.length > 5120) {
            trimmedMessageText2 = trimmedMessageText2.subSequence(0, 5120)
        }
        /**
         * FLAG_ONLY_ALERT_ONCE is set and FLAG_AUTO_CANCEL cleared here, and bit 2 set next is the
         * one setOngoing tests below; the builder reads all three bits back, giving an ongoing
         * notification that alerts once and is not auto-cancelled.
         */
        n.flags = n.flags or Notification.FLAG_ONLY_ALERT_ONCE
        n.flags = n.flags or 2
        n.flags = n.flags and Notification.FLAG_AUTO_CANCEL.inv()
        ArrayList<Bundle>()
        val sbExtras = Bundle()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Notification.Builder(context, id)
        } else {
            builder = Notification.Builder(context)
        }
        /**
         * Copies n's fields into the builder one by one; since n is fresh apart from its time,
         * icon and flags, most of these pass null, zero or false.
         */
        builder
            .setWhen(n.`when`)
            .setSmallIcon(n.icon, n.iconLevel)
            .setContent(n.contentView)
            .setTicker(n.tickerText, null)
            .setVibrate(n.vibrate)
            .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS).setOngoing(n.flags and 2 != 0)
            .setOnlyAlertOnce(n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            .setAutoCancel(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
            .setDefaults(n.defaults)
            .setContentTitle(trimmedMessageText)
            .setContentText(trimmedMessageText2)
            .setContentInfo(null)
            .setContentIntent(null)
            .setDeleteIntent(n.deleteIntent)
            .setFullScreenIntent(
                null,
                n.flags and Notification.FLAG_HIGH_PRIORITY != 0
            )
            .setLargeIcon(null as Bitmap?)
            .setNumber(0)
            .setProgress(0, 0, false)

        /**
         * Low priority keeps the notification quiet on releases before O, where per-notification
         * priority applies instead of channel importance.
         */
        builder.setSubText(null).setUsesChronometer(false)
            .setPriority(Notification.PRIORITY_LOW)
        for (action in actions) {
            Objects.requireNonNull(action)
            val actionBuilder: Notification.Action.Builder
            actionBuilder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Notification.Action.Builder(
                        null,
                        null,
                        null
                    )
                } else {
                    Notification.Action.Builder(0, null, null)
                }

            val actionExtras = Bundle()
            actionExtras.putBoolean("android.support.allowGeneratedReplies", false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                actionBuilder.setAllowGeneratedReplies(false)
            }
            actionExtras.putInt("android.support.action.semanticAction", 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                actionBuilder.setSemanticAction(0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                actionBuilder.setContextual(false)
            }
            actionExtras.putBoolean("android.support.action.showsUserInterface", false)
            actionBuilder.addExtras(actionExtras)
            builder.addAction(actionBuilder.build())
        }
        builder.setShowWhen(true)
        builder.setLocalOnly(false).setGroup(null)
            .setGroupSummary(false).setSortKey(null)
        builder.setCategory(null)
            .setColor(Notification.COLOR_DEFAULT)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(null)
            .setSound(n.sound, n.audioAttributes)
        /**
         * Before P, people are added as strings; for example, persons resolving to uri a with
         * people [b, a] give [a, b].
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // The persons' legacy uris come first, then the other people, each once.
            people = (persons.mapNotNull { it.resolveToLegacyUri() } + people.orEmpty()).distinct()
        }
        if (people != null && !people.isEmpty()) {
            for (person in people) {
                builder.addPerson(person)
            }
        }
        /**
         * Car extensions are built only when invisible actions exist. Each action becomes a bundle
         * stored under its index as a string key, so three actions give the keys "0", "1" and "2".
         */
        val carExtensions: Bundle?
        if (invisibleActions.size > 0) {
            carExtensions = Bundle()
            var existingCarExtensions =
                carExtensions.getBundle("android.car.EXTENSIONS")
            if (existingCarExtensions == null) {
                existingCarExtensions = Bundle()
            }
            // The copy is taken before the actions bundle is added, and then both receive the same
            // actions bundle. The original goes into carExtensions for setExtras on N and later,
            // and the copy goes into sbExtras for older releases.
            val carExtensionBundle = Bundle(existingCarExtensions)
            val allActionsBundle = Bundle()
            for (i in invisibleActions.indices) {
                val action = invisibleActions[i]
                val actionBundle = Bundle()
                Objects.requireNonNull(action)
                actionBundle.putInt("icon", 0)
                actionBundle.putCharSequence("title", null)
                actionBundle.putParcelable("actionIntent", null)
                val actionExtras = Bundle()
                actionExtras.putBoolean("android.support.allowGeneratedReplies", false)
                actionBundle.putBundle("extras", actionExtras)
                // The action has no remote inputs.
                actionBundle.putParcelableArray("remoteInputs", null)
                actionBundle.putBoolean("showsUserInterface", false)
                actionBundle.putInt("semanticAction", 0)
                allActionsBundle.putBundle(
                    i.toString(),
                    actionBundle
                )
            }
            existingCarExtensions.putBundle(
                "invisible_actions",
                allActionsBundle
            )
            carExtensionBundle.putBundle(
                "invisible_actions",
                allActionsBundle
            )
            carExtensions.putBundle(
                "android.car.EXTENSIONS",
                existingCarExtensions
            )
            sbExtras.putBundle(
                "android.car.EXTENSIONS",
                carExtensionBundle
            )
        } else {
            carExtensions = null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setExtras(carExtensions).setRemoteInputHistory(null as Array<CharSequence>?)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(0)
                .setSettingsText(null)
                .setShortcutId(null)
                .setTimeoutAfter(0).setGroupAlertBehavior(0)
            // On O and later a channel decides sound, lights and vibration, so these
            // per-notification settings are cleared whenever a channel id is present.
            if (!TextUtils.isEmpty(id)) {
                builder.setSound(null)
                    .setDefaults(0)
                    .setLights(0, 0, 0)
                    .setVibrate(null)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            for (person in persons) {
                builder.addPerson(person.toAndroidPerson())
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true)
            builder.setBubbleMetadata(null)
        }

        // Make the notification silent
        builder.setVibrate(null)
        builder.setSound(null)
        /**
         * n.defaults starts at 0 on a new Notification, so clearing the DEFAULT_SOUND and
         * DEFAULT_VIBRATE bits leaves 0, and setDefaults turns every default off.
         */
        n.defaults = n.defaults and Notification.DEFAULT_SOUND.inv()
        n.defaults = n.defaults and Notification.DEFAULT_VIBRATE.inv()
        builder.setDefaults(n.defaults)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // TextUtils.isEmpty(null) is true, so on O and later the notification always joins the
            // group "silent".
            if (TextUtils.isEmpty(null)) {
                builder.setGroup("silent")
            }
            // With GROUP_ALERT_SUMMARY only a group summary alerts, and setGroupSummary(false)
            // above means this notification's own alerts are muted.
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        }
        val notification: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = builder.build()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = builder.build()
            if (notification.group != null) {
                (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0)
            }
            if (notification.group != null) {
                if (notification.flags and Notification.FLAG_GROUP_SUMMARY == 0) {
                    notification.sound = null
                    notification.vibrate = null
                    notification.defaults =
                        notification.defaults and Notification.DEFAULT_SOUND.inv()
                    notification.defaults =
                        notification.defaults and Notification.DEFAULT_VIBRATE.inv()
                }
            }
        } else {
            builder.setExtras(sbExtras)
            notification = builder.build()
            if (notification.group != null) {
                (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0)
            }
            if (notification.group != null) {
                if (notification.flags and Notification.FLAG_GROUP_SUMMARY == 0) {
                    notification.sound = null
                    notification.vibrate = null
                    notification.defaults =
                        notification.defaults and Notification.DEFAULT_SOUND.inv()
                    notification.defaults =
                        notification.defaults and Notification.DEFAULT_VIBRATE.inv()
                }
            }
        }
        /**
         * startForeground runs before getMediaProjection because newer releases only grant a
         * projection to a service already running in the foreground.
         */
        startForeground(notificationId, notification)

        resultCode = intent.getIntExtra("code", -1)
        projectionData = intent.getParcelableExtra<Intent>("data")

        val mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        /**
         * Stopping the old projection first means repeated starts never leave an earlier
         * projection running beside the new one.
         */
        mediaProjection?.stop()
        /**
         * getMediaProjection gives null when resultCode is not RESULT_OK, so mediaProjection may
         * be null after a start; a missing "data" extra instead throws NullPointerException at the
         * !!.
         */
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, projectionData!!)

        /**
         * START_NOT_STICKY keeps the system from recreating the service after it is killed, so
         * capturing resumes only with a new start intent carrying fresh extras.
         */
        return START_NOT_STICKY
    }
}
