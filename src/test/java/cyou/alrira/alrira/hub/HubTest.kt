/*
 * Drives the hub screen end to end under Robolectric. Each test resolves a verify deep link
 * through the package manager, builds HubActivity from it and reads the MaterialDialog the
 * activity shows. A local HubServer records issued tokens and registered devices. Setup cuts the
 * network with offline() and then points the app at the server through the "alrira.hub.server"
 * system property. Teardown undoes these steps in reverse: it clears the property, stops the
 * server and restores the network.
 */
package cyou.alrira.alrira.hub

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.offline
import hubserver.HubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The hub's verify link against the sign-in stand-in of stubs/hub-server, on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    /**
     * The restore function returned by offline(); end() calls it last to undo the cut made in
     * start().
     */
    private lateinit var online: () -> Unit
    private lateinit var server: HubServer

    @Before
    fun start() {
        online = offline()
        // Port 0 lets the system choose a free port, so the address is read from server.url()
        // after start instead of being fixed.
        server = HubServer("127.0.0.1", 0)
        server.start(5000, true)
        System.setProperty("alrira.hub.server", server.url())
    }

    @After
    fun end() {
        System.clearProperty("alrira.hub.server")
        server.stop()
        online()
    }

    /**
     * Collects the text of every TextView under the view, depth first, so a dialog's message can
     * be found without knowing its layout ids; views of other kinds add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens the link as the system does (the manifest's filter picks the screen) and waits for its dialog. */
    private fun open(link: String): MaterialDialog {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(HubActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // Remembers the dialog already showing, so the wait below ends only on a new one and not
        // on the dialog left by an earlier open() in the same test.
        val before = ShadowDialog.getLatestDialog()
        val activity = Robolectric.buildActivity(HubActivity::class.java, intent).setup().get()
        // Whatever the link, the activity first loads the server's games page, which shows that
        // the server property set in start() is honoured.
        assertEquals(server.url() + "/app/games.html", shadowOf(activity.hubWebView).lastLoadedUrl)
        idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before } }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun aVerifyLinkVerifiesAnIssuedTokenAndRegistersTheDeviceButNotAWrongOne() {
        val wrong = open("joihub://hub.example/?action=verify&token=wrong")
        assertTrue(texts(wrong.view).contains("Verification is failed. Please try again later."))
        // A rejected token must leave the server with no registered device.
        assertTrue(server.devices().isEmpty())

        val token = server.issueToken()
        val verified = open("joihub://hub.example/?action=verify&token=$token")
        assertTrue(texts(verified.view).contains("Account is verified."))
        // On the success dialog, the positive button is what registers the device; the list is
        // polled because registration has not finished when performClick returns.
        verified.getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { server.devices().isNotEmpty() }
        assertEquals(token, server.devices()[0]["user_key"])
        assertEquals(Build.MODEL, server.devices()[0]["model"])
    }
}
