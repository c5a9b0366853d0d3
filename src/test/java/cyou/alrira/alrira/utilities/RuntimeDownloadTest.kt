package cyou.alrira.alrira.utilities

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.download.DownloadTask
import app.download.Downloader
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RuntimeDownloadTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private class Heard : Downloader.DownloadListener {
        val calls = mutableListOf<String>()
        override fun onURLUpdated(url: String) { calls += "url" }
        override fun onError(error: String?) { calls += "error" }
        override fun onUpdated(perc: Int, received: Int) { calls += "updated $perc" }
        override fun onDownloadFinished(path: String, elapsed: Long) { calls += "finished" }
    }

    @Test
    fun downloadTaskCopiesTheUrlAndTellsItsListener() {
        val source = tmp.newFile("runtime.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val target = File(tmp.root, "copy.apk")
        val heard = Heard()
        DownloadTask(source.toURI().toString(), 0).apply { listener = heard }.download(target.path)
        assertTrue(source.readBytes().contentEquals(target.readBytes()))
        assertEquals(listOf("url", "updated 0", "updated 34", "updated 68", "finished"), heard.calls)

        val failed = Heard()
        DownloadTask(File(tmp.root, "none.apk").toURI().toString(), 0).apply { listener = failed }.download(target.path)
        assertEquals(listOf("url", "error"), failed.calls)
    }

    @Test
    fun aRuntimeIsDownloadedFromTheFirstWorkingMirrorAndHandedToTheInstaller() {
        // as on a device, Download lies inside shared storage (Robolectric puts the two apart)
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val apk = tmp.newFile("runtime.apk").apply { writeText("apk") }
        val links = listOf(File(tmp.root, "missing.apk").toURI().toString(), apk.toURI().toString(), apk.toURI().toString())
        val info = RuntimeInfo("Runtime", "cyou.alrira.runtime.test", 3, "1.0", listOf("x86_64"), listOf("rpgmxp"), "1", links)
        val dialog = MaterialDialog(activity)

        downloadRuntime(info, RuntimeManager(activity), ProgressBar(activity), TextView(activity), activity, dialog)
        shadowOf(Looper.getMainLooper()).idle()

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("cyou.alrira.alrira.provider", install.data!!.authority)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
