/*
 * Checks how CatalogAPI behaves when offline() has cut the network. A blank stored key must lead
 * to no request at all and a "Not logged in" error. A non-blank key makes the constructor contact
 * the server at once, so the cut surfaces as an IOException. Each test writes .authkey in the
 * app's files folder before building the API.
 */
package cyou.alrira.alrira.models

import cyou.alrira.alrira.offline
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogAPITest {
    private lateinit var online: () -> Unit
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        online = offline()
    }

    @After
    fun end() = online()

    @Test
    fun withoutAStoredKeyNothingIsSentAndReviewsAskForASignIn() {
        // Any request would fail here and throw: these calls must answer without one.
        File(context.filesDir, ".authkey").writeText("  \n")
        val api = CatalogAPI(context)
        assertNull(api.authkey)
        assertNull(api.user)
        assertNull(api.getAPIUser())
        assertEquals("Not logged in", api.lastError)
        // Writing a review without a key returns null and sets the same error, without a request.
        assertNull(api.addORUpdateReview("g1", "Plays well.", 4.0))
        assertEquals("Not logged in", api.lastError)
        assertEquals(api.avatarTarget + "null", api.getAvatar())
    }

    @Test
    fun aStoredKeyIsCheckedWithTheServerAtOnceAndAFailedRequestThrows() {
        File(context.filesDir, ".authkey").writeText("k3y")
        // The constructor does not catch the failed check; the IOException reaches the caller.
        assertThrows(IOException::class.java) { CatalogAPI(context) }
    }
}
