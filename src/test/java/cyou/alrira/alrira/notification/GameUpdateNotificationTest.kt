/*
 * Runs the start-up game update check against a local CatalogServer. First, updateGameDbBlock
 * downloads the catalog database while the "alrira.catalog.server" property is set. Then two
 * installed games are saved at version 1.0 and MainActivity is started. Only game "101", at 1.2 in
 * the catalog, must get a notification. Tapping it must remove the notification and open the
 * game's first catalog link. A second test pins the ordering produced by
 * LauncherUtils.parseVersion.
 */
package cyou.alrira.alrira.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import app.AppHelpers
import catalogserver.CatalogServer
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.models.CatalogAPI
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.offline
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.updateGameDbBlock
import cyou.alrira.commons.models.Game
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start's game-update check, against the catalog of the stand-in server of stubs/catalog-server. */
@RunWith(RobolectricTestRunner::class)
class GameUpdateNotificationTest {
    /**
     * One catalog row; other and links hold JSON arrays as strings, and the url of the first link
     * is what a tap later opens.
     */
    private fun entry(id: String, title: String, version: String) = mapOf(
        "id" to id, "title" to title, "version" to version, "other" to """[{"nsfw":false}]""",
        "links" to """[{"url":"https://example.org/$id"}]""",
    )

    @Test
    fun aGameWithANewerCatalogVersionGetsANotificationThatOpensTheApp() {
        startProviders()
        val context = RuntimeEnvironment.getApplication()
        // The catalog's database, as a visit to the catalog downloads it: "101" has a new version
        val online = offline()
        val server = CatalogServer("127.0.0.1", 0, null)
        server.addGame(entry("101", "First Quest", "1.2"))
        server.addGame(entry("102", "Second Story", "1.0"))
        server.start(5000, true)
        System.setProperty("alrira.catalog.server", server.url())
        // The finally clears the property, stops the server and restores the network even if the
        // download throws, so later code and tests do not inherit them.
        try {
            updateGameDbBlock(
                URL(CatalogAPI.at("https://launcher.example/catalog/metadata.zip")), File(context.filesDir, "metadata.zip"),
                File(context.filesDir, "catalog_last_updated"), URL(CatalogAPI.at("https://launcher.example/catalog/last_updated"))
            )
        } finally {
            System.clearProperty("alrira.catalog.server")
            server.stop()
            online()
        }
        val map = AppHelpers.getGameMap()
        // Both installed games are at 1.0: 101 is behind the catalog's 1.2, while 102 equals its
        // 1.0, so exactly one notification is expected and single() holds.
        map.map["101"] = Game("First Quest", "101", "/sdcard/games/quest", "Game.exe", version = "1.0", type = "rpgmxp")
        map.map["102"] = Game("Second Story", "102", "/sdcard/games/story", "Story.exe", version = "1.0", type = "renpy")
        map.save()

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The check runs after setup returns, so the test polls until a notification appears.
        idleUntil { manager.allNotifications.isNotEmpty() }
        val notification = manager.allNotifications.single()
        assertEquals("First Quest", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1.2"))

        // A tap opens the app on the update: the notification goes and the game's page opens
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap intent is delivered to the running activity through newIntent, which must cancel
        // the notification and start the link.
        controller.newIntent(tap)
        assertTrue(manager.allNotifications.isEmpty())
        val page = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://example.org/101", page.dataString)
    }

    @Test
    fun aTwoDigitMinorVersionIsNewerThanAOneDigitOne() {
        // Components compare as numbers: 1.10 has minor 10, which beats 9, though as text "1.10"
        // sorts before "1.9".
        assertTrue(LauncherUtils.parseVersion("1.10").version > LauncherUtils.parseVersion("1.9").version)
        // An extra component makes the version newer: 1.2.3 beats 1.2.
        assertTrue(LauncherUtils.parseVersion("1.2.3").version > LauncherUtils.parseVersion("1.2").version)
        // The suffix in 1.2b3 still ranks it below 1.3.
        assertTrue(LauncherUtils.parseVersion("1.3").version > LauncherUtils.parseVersion("1.2b3").version)
    }
}
