package cyou.alrira.alrira

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import cyou.alrira.alrira.models.Intro
import cyou.alrira.alrira.models.save
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Does what Android does before the first activity and Robolectric leaves out: starts the
 * manifest's androidx.startup provider, which runs the lifecycle-process and WorkManager
 * initializers. AppInitializer runs each initializer once per JVM, but every test has a new
 * Application: its record is dropped first, so ProcessLifecycleOwner follows this test's
 * activities (WorkManager keeps its first instance). ProcessLifecycleOwner is one object for the
 * whole run, so it is also put back to a process with no activity started, as a new one is.
 * The intro is marked done, as on every start after the first (IntroTest starts without it).
 */
fun startProviders() {
    val owner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
    for ((field, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
        ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    }
    val field = { name: String -> ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.get(owner) }
    (field("handler") as android.os.Handler?)?.removeCallbacks(field("delayedPauseRunnable") as Runnable)
    val registry = owner.lifecycle as LifecycleRegistry
    if (registry.currentState.isAtLeast(Lifecycle.State.STARTED)) registry.currentState = Lifecycle.State.CREATED
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "cyou.alrira.alrira.androidx-startup")
    Intro(true).save()
}

/** A zip in the app's cache folder holding each entry's text. */
fun zipOf(name: String, entries: Map<String, String>): java.io.File {
    val zip = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, name)
    java.util.zip.ZipOutputStream(zip.outputStream()).use { out ->
        for ((entry, text) in entries) {
            out.putNextEntry(java.util.zip.ZipEntry(entry))
            out.write(text.toByteArray())
            out.closeEntry()
        }
    }
    return zip
}

/** The row of the file or folder chooser that shows name, once the chooser has listed it. */
fun chooserRow(chooser: MaterialDialog, name: String): View {
    val entries = recycler(chooser.getCustomView())!!
    var row: View? = null
    idleUntil {
        entries.measure(0, 0)
        entries.layout(0, 0, 1080, 4000)
        row = (0 until entries.adapter!!.itemCount).mapNotNull { entries.findViewHolderForAdapterPosition(it)?.itemView }
            .firstOrNull { texts(it).contains(name) }
        row != null
    }
    return row!!
}

/** The texts a view shows, its own or its children's. */
fun texts(view: android.view.View): List<String> = when (view) {
    is android.widget.TextView -> listOf(view.text.toString())
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The first list in a view, such as a chooser dialog's. */
fun recycler(view: android.view.View): androidx.recyclerview.widget.RecyclerView? =
    view as? androidx.recyclerview.widget.RecyclerView ?: (view as? android.view.ViewGroup)
        ?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recycler(g.getChildAt(it)) } }

/**
 * Idles the main looper until [what] holds, while background work (IO coroutines, a server) goes
 * on; 30 s at most. Each round moves the looper's clock on 50 ms, so delayed posts run as well.
 * A check that throws (a file still being written) counts as not yet.
 */
fun idleUntil(what: () -> Boolean) {
    for (i in 0 until 600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (runCatching(what).getOrDefault(false)) return
        Thread.sleep(50)
    }
    assertTrue("timed out", what())
}
