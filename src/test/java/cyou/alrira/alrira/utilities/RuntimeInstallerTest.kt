/*
 * Drives the RTP installer's extraction step with a file that is not an installer, and expects it
 * to end in the invalid-file dialog with the runtime not installed. The extraction service is
 * bound in-process by registering its binder with Robolectric, and each test ends by stopping the
 * activity.
 */
package cyou.alrira.alrira.utilities

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.startProviders
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.armedpineapple.innoextract.service.ExtractService
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RuntimeInstallerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The controller is built per test instance; setup happens inside the test and teardown in
     * stop().
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java)

    @Before
    fun start() = startProviders()

    /** Ends the activity and lets ProcessLifecycleOwner see the app go to the background (after its
     *  700 ms delay), so the next test starts from a stopped app. */
    @After
    fun stop() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun anRtpInstallerThatInnoextractCannotReadEndsInTheInvalidFileDialog() {
        val activity = controller.setup().get()
        val service = Robolectric.buildService(ExtractService::class.java).create().get()
        // This registers the service's binder, so a bindService for ExtractService connects to
        // this in-process instance.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, ExtractService::class.java), service.onBind(Intent()))
        val installer = RuntimeInstaller(activity, "rpgmxp")
        val setup = File(tmp.root, "xp_rtp104e.exe").apply { writeText("not an Inno Setup installer") }

        // The callback receives a dialog and the text-only setup file directly.
        ExtractRtpCallback(installer).invoke(MaterialDialog(activity), setup)
        // The dialog changes asynchronously, so the test waits until the latest dialog's message
        // is the invalid-file string.
        idleUntil {
            (ShadowDialog.getLatestDialog() as MaterialDialog?)?.findViewById<TextView>(R.id.md_text_message)?.text ==
                activity.getString(R.string.message_invalid)
        }
        assertFalse(installer.isInstalled())
    }
}
