/*
 * Checks RuntimeFragment, committed by hand into MainActivity's content view, against two kinds of
 * row. One is a plugin package installed in Robolectric's package manager. The other is a runtime
 * listed only for download, whose icon and APK come from a local CatalogServer. start() serves a
 * cache folder on a free port and publishes the server's URL through the alrira.catalog.server
 * system property; end() clears that property before it stops the server. open() builds the
 * activity and commits the fragment at once, and row() lays out the list so a row can be read or
 * clicked by its title.
 */
package cyou.alrira.alrira.fragments

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.AppHelpers
import catalogserver.CatalogServer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.startProviders
import cyou.alrira.alrira.utilities.RuntimeInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The runtime list (RuntimeFragment), which nothing in the app opens: hosted in MainActivity, as its
 * cast of the activity asks. Icons and downloads come from the catalog stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class RuntimeFragmentTest {
    /**
     * A getter, so each access returns the application of the test that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: CatalogServer
    private lateinit var folder: File

    @Before
    fun start() {
        startProviders()
        // The test writes files under this folder at the paths it later requests under /catalog/
        // on the server, such as runtimes/flash.apk.
        folder = File(context.cacheDir, "catalog-server").apply { mkdirs() }
        // Port 0 lets the system pick a free port; url() then reports the address actually bound.
        server = CatalogServer("127.0.0.1", 0, folder)
        server.start(5000, true)
        // The property is set only after start(), when url() carries the chosen port.
        System.setProperty("alrira.catalog.server", server.url())
    }

    @After
    fun end() {
        // The property is cleared first, so nothing read after this test points at a server that
        // has stopped.
        System.clearProperty("alrira.catalog.server")
        server.stop()
    }

    private fun open(): Pair<MainActivity, RuntimeFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = RuntimeFragment()
        // commitNow() makes the fragment's view exist when open() returns. android.R.id.content
        // places the fragment in the activity's root content view.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment
    }

    /** The row of the runtime list that shows [title]. */
    private fun row(fragment: RuntimeFragment, title: String): View {
        val list = fragment.runtimeListView
        list.measure(0, 0)
        // Forcing a layout makes the list bind holders; 1920 pixels is enough height for the rows
        // these tests look up.
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.title).text.toString() == title }
    }

    @Test
    fun anInstalledPluginIsListedAndItsUninstallAsksThePackageInstaller() {
        // The semicolon-separated types in the metadata reappear in the row as display names
        // joined by ", ", one per type.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "cyou.alrira.runtime.xp"
            versionName = "1.2"
            applicationInfo = ApplicationInfo().apply {
                packageName = "cyou.alrira.runtime.xp"
                nonLocalizedLabel = "XP Runtime"
                metaData = Bundle().apply { putString("cyou.alrira.runtime.types", "rpgmxp;rpgmvx") }
            }
        })
        val (_, fragment) = open()

        val row = row(fragment, "XP Runtime")
        assertEquals("1.2", row.findViewById<TextView>(R.id.version).text.toString())
        assertEquals("RPG Maker XP, RPG Maker VX", row.findViewById<TextView>(R.id.type).text.toString())
        // The webversion field shows the installed label for a package that the package manager
        // already holds.
        assertEquals(context.getString(R.string.runtime_action_installed), row.findViewById<TextView>(R.id.webversion).text.toString())

        // The row's info dialog offers the uninstall, which hands the package to the installer
        row.performClick()
        // The info dialog is read without draining the looper, so the row click must show it
        // straight away.
        val info = ShadowDialog.getLatestDialog() as MaterialDialog
        val uninstall = info.getCustomView().findViewById<View>(R.id.dialog_runtime_info_install_button)
        assertEquals(View.VISIBLE, uninstall.visibility)
        uninstall.performClick()
        // nextStartedActivity removes the intent from the application's queue, so it can be read
        // only once.
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, intent.action)
        assertEquals("package:cyou.alrira.runtime.xp", intent.dataString)
        // Starting the uninstall must also dismiss the info dialog.
        assertFalse(info.isShowing)
    }

    @Test
    fun aRuntimeOfferedForDownloadShowsItsIconAndIsDownloadedFromAWorkingMirrorIntoTheInstaller() {
        // as on a device, Download lies inside shared storage (Robolectric puts the two apart)
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        // Package installs are allowed, so the download proceeds to the installer intent.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        File(folder, "runtimes").mkdirs()
        // The 5000 bytes repeat the values 0 to 255 (Int.toByte wraps 128 to -128), so a truncated
        // or reordered copy fails the comparison at the end.
        val apk = File(folder, "runtimes/flash.apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        File(folder, "assets/img/runtimes").mkdirs()
        // The 4×6 size is unusual enough that a loaded icon can be recognised by its dimensions.
        // The file is named after the runtime's package.
        Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(
            Bitmap.CompressFormat.PNG, 100, File(folder, "assets/img/runtimes/cyou.alrira.runtime.flash.png").outputStream())
        // Nothing in the app fills the list of runtimes to download: here it holds one, with a broken mirror
        AppHelpers.getFileHelper().runtimes.add(RuntimeInfo("Flash Runtime", "cyou.alrira.runtime.flash", 3, "1.0",
            Build.SUPPORTED_ABIS.toList(), listOf("flash"), "1",
            listOf("${server.url()}/catalog/runtimes/missing.apk", "${server.url()}/catalog/runtimes/flash.apk")))
        // The fragment is opened after the runtime is added, so its list includes it. missing.apk
        // has no file in the folder, so only the second URL can deliver the APK.
        val (activity, fragment) = open()

        val icon = row(fragment, "Flash Runtime").findViewById<ImageView>(R.id.corner_image)
        // The icon arrives asynchronously, so the test waits until the ImageView holds the 4×6
        // bitmap.
        idleUntil { (icon.drawable as? BitmapDrawable)?.bitmap?.let { it.width == 4 && it.height == 6 } == true }
        assertEquals(context.getString(R.string.runtime_action_install),
            row(fragment, "Flash Runtime").findViewById<TextView>(R.id.webversion).text.toString())

        row(fragment, "Flash Runtime").performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
            .findViewById<View>(R.id.dialog_runtime_info_download_button).performClick()
        var install: Intent? = null
        // The first non-null intent is kept, because each nextStartedActivity call consumes one
        // intent from the queue.
        idleUntil {
            install = install ?: shadowOf(activity).nextStartedActivity
            install != null
        }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The installer receives a content URI from the app's provider authority rather than a
        // file path.
        assertEquals("cyou.alrira.alrira.provider", install!!.data!!.authority)
        // The saved name joins the package name and the 3 given to RuntimeInfo:
        // cyou.alrira.runtime.flash-3.apk.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cyou.alrira.runtime.flash-3.apk")
        // The byte arrays are compared as lists, because array equality would only compare the
        // references.
        assertEquals(apk.readBytes().toList(), saved.readBytes().toList())
    }
}
