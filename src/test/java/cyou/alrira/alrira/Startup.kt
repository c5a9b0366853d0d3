package cyou.alrira.alrira

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * Does what Android does before the first activity and Robolectric leaves out: starts the
 * manifest's androidx.startup provider, which runs the lifecycle-process and WorkManager
 * initializers.
 */
fun startProviders() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "cyou.alrira.alrira.androidx-startup")
}
