package cyou.alrira.alrira

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * Does what Android does before the first activity and Robolectric leaves out: starts the
 * manifest's androidx.startup provider, which runs the lifecycle-process and WorkManager
 * initializers. AppInitializer runs each initializer once per JVM, but every test has a new
 * Application: its record is dropped first, so ProcessLifecycleOwner follows this test's
 * activities (WorkManager keeps its first instance).
 */
fun startProviders() {
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "cyou.alrira.alrira.androidx-startup")
}
