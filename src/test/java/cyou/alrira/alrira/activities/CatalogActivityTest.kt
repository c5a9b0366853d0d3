/*
 * Opens the catalog screen with every http and https connection sent to a closed local port, so
 * the catalog fetch fails and the fallback to the home screen runs. @Before installs the offline
 * proxy and keeps the function that restores it. @After first pauses, stops and destroys any
 * activity the test built, then puts the earlier proxy settings back.
 */
package cyou.alrira.alrira.activities

import android.os.Looper
import cyou.alrira.alrira.R
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.offline
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CatalogActivityTest {
    private lateinit var online: () -> Unit
    private var controller: ActivityController<CatalogActivity>? = null

    @Before
    fun start() {
        online = offline()
    }

    @After
    fun end() {
        controller?.pause()?.stop()?.destroy()
        online()
    }

    @Test
    fun opensOnItsLoadScreenAndGoesHomeWhenTheCatalogCannotBeFetched() {
        val activity = Robolectric.buildActivity(CatalogActivity::class.java).setup().also { controller = it }.get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(activity.supportActionBar)
        val nav = activity.getNavController()
        assertEquals(R.id.catalogLoadFragment, nav.graph.startDestination)

        // The load runs on a background thread and hands the move to home back to the main thread.
        idleUntil { nav.currentDestination?.id == R.id.catalogFragment }
        assertEquals(activity.getString(R.string.home), activity.toolbar.title.toString())
        // The failed fetch leaves no items and no signed-in user, yet the activity stays open.
        assertTrue(activity.items.isEmpty())
        assertNull(activity.catalogApi?.user)
        assertFalse(activity.isFinishing)
    }
}
