/*
 * Follows a runtime update from its notification to the download. CheckingForUpdatesDoneEvent
 * posts one notification for a single UpdateService.Update. The notification's content intent
 * opens UpdateActivity with the update as JSON in the "update" extra. The screen shows the name
 * and changelog, and its download button opens the update's url in a viewer and finishes. A second
 * test checks that LicensesActivity opens the licenses page and closes itself.
 */
package cyou.alrira.alrira.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.LicensesActivity
import cyou.alrira.alrira.activities.UpdateActivity
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateNotificationTest {
    /**
     * Of the five fields, name, changelog and url are the ones the screen and the download check
     * read.
     */
    private val update = UpdateService.Update(
        "cyou.alrira.runtime.rpgmxp", "RPG Maker XP runtime", "2.0", "Faster saves", "https://updates.example/rpgmxp.apk"
    )

    @Test
    fun oneUpdatePostsANotificationThatOpensUpdateActivity() {
        // A service that is not created checks nothing: only the event runs.
        val service = Robolectric.buildService(UpdateService::class.java).get()
        // The event runs right here on the test thread, so the notification can be read as soon as
        // run() returns.
        CheckingForUpdatesDoneEvent(service, listOf(update)).run()

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager).allNotifications
        assertEquals(1, notifications.size)
        val tap = shadowOf(notifications[0].contentIntent).savedIntent
        assertEquals(UpdateActivity::class.java.name, tap.component!!.className)
        // Decoding the extra must give an Update equal to the original, so all five fields survive
        // the trip through JSON.
        assertEquals(update, Json.decodeFromString(UpdateService.Update.serializer(), tap.getStringExtra("update")!!))

        val screen = Robolectric.buildActivity(UpdateActivity::class.java, tap).setup().get()
        assertEquals(update.name, screen.findViewById<TextView>(R.id.txt_update_name).text.toString())
        assertEquals(update.changelog, screen.findViewById<TextView>(R.id.txt_update_changelog).text.toString())
        screen.findViewById<TextView>(R.id.btn_update_download).performClick()
        val download = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals(update.url, download.dataString)
        // Starting the download also closes the update screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun licensesActivityOpensTheLicensesPageAndCloses() {
        // Only create() is run: the page is opened and the finish called during onCreate.
        val licenses = Robolectric.buildActivity(LicensesActivity::class.java).create().get()
        val page = shadowOf(licenses).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://launcher.example/licenses.html", page.dataString)
        assertTrue(licenses.isFinishing)
    }
}
