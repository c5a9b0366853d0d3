/*
 * Runs the catalog screens and the account API under Robolectric against a CatalogServer on the
 * loopback address, seeded with two games before each test. start first cuts off other network
 * access through offline(), then starts the server with port 0 and publishes the address url()
 * reports in the system property alrira.catalog.server. end undoes these steps in reverse order:
 * it closes any activity a test opened, clears the property, stops the server and restores access.
 * openHome records its controller so that end can destroy it, and the row helpers force a layout
 * so that every adapter position has a view holder.
 */
package cyou.alrira.alrira.catalog

import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import catalogserver.CatalogServer
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.CatalogActivity
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.models.CatalogAPI
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.offline
import cyou.alrira.alrira.startProviders
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The catalog against the stand-in server of stubs/catalog-server, on 127.0.0.1 (other hosts stay unreachable). */
@RunWith(RobolectricTestRunner::class)
class CatalogServerTest {
    /**
     * Holds the function that offline() returns; end calls it last so the next test starts with
     * network access as it was before.
     */
    private lateinit var online: () -> Unit
    private lateinit var server: CatalogServer
    /**
     * Stays null until openHome runs, so end tears down only an activity that a test built; the
     * patch test builds MainActivity on its own and leaves this null.
     */
    private var controller: ActivityController<CatalogActivity>? = null
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Builds one game record as a field map; views are derived as ten times likes, so 300 likes
     * give 3000 views. tags is semicolon separated, and g1's "RPG;Fantasy" is what gives the two
     * chips that the tag helpers wait for.
     */
    private fun game(id: String, title: String, tags: String, likes: Long, prefixes: String = "RPGM;Completed") = mapOf(
        "id" to id, "title" to title, "version" to "1.0", "developer" to "Dev $id", "tags" to tags,
        "prefixes" to prefixes, "cover" to "images/$id/cover.webp", "suggested" to 1, "date" to 1700000000L,
        "other" to """[{"nsfw":false}]""", "flikes" to likes, "fviews" to likes * 10, "screens" to "images/$id/1.webp",
        "description" to "About $title.", "links" to "https://itch.io/$id;https://example.org/$id",
    )

    @Before
    fun start() {
        // Called before the server or any activity starts, so nothing started later can reach
        // other hosts.
        online = offline()
        // The server keeps its data under cacheDir/catalog-server; the patch test writes its
        // assets file into this same folder.
        server = CatalogServer("127.0.0.1", 0, File(context.cacheDir, "catalog-server").apply { mkdirs() })
        server.addGame(game("g1", "First Quest", "RPG;Fantasy", 300))
        server.addGame(game("g2", "Second Story", "VN", 50))
        // The server must start before url() is read, so the property holds a live address before
        // any activity looks it up.
        server.start(5000, true)
        System.setProperty("alrira.catalog.server", server.url())
    }

    @After
    fun end() {
        // The safe calls skip teardown when no CatalogActivity was built; pause, stop and destroy
        // follow lifecycle order.
        controller?.pause()?.stop()?.destroy()
        System.clearProperty("alrira.catalog.server")
        server.stop()
        online()
    }

    private fun openHome(): CatalogActivity {
        // setup() drives the activity through create, start and resume; the controller is kept so
        // end can destroy the activity.
        val activity = Robolectric.buildActivity(CatalogActivity::class.java).setup().also { controller = it }.get()
        // Returns only once navigation has reached the catalog home, so callers can read items and
        // views right away.
        idleUntil { activity.getNavController().currentDestination?.id == R.id.catalogFragment }
        return activity
    }

    @Test
    fun theCatalogLoadsTheServersMetadataAndShowsItsGamesOnHome() {
        val activity = openHome()
        assertEquals(listOf("g1", "g2"), activity.items.map { it.id })
        assertEquals("2", File(context.filesDir, "catalog_last_updated").readText())
        val popular = activity.findViewById<RecyclerView>(R.id.popularGamesList)
        idleUntil { popular.childCount == 2 }
        assertEquals("First Quest", popular.getChildAt(0).findViewById<android.widget.TextView>(R.id.item_catalog_title).text.toString())

        // a row opens the game screen; its tag chips lead to the list of that tag
        popular.getChildAt(0).performClick()
        idleUntil { activity.findViewById<ChipGroup?>(R.id.tagsGroup)?.childCount == 2 }
        // Child 1 is g1's second chip, Fantasy; only g1 carries that tag (g2 has only VN), so the
        // list settles at one row.
        activity.findViewById<ChipGroup>(R.id.tagsGroup).getChildAt(1).performClick()
        idleUntil { activity.getNavController().currentDestination?.id == R.id.catalogListFragment }
        val list = activity.findViewById<RecyclerView>(R.id.games_list)
        idleUntil { list.childCount == 1 }
        assertEquals("First Quest", list.getChildAt(0).findViewById<android.widget.TextView>(R.id.catalog_title).text.toString())
    }

    /** The catalog list of the first game's first tag, opened from home through the game screen. */
    private fun openTagList(activity: CatalogActivity): RecyclerView {
        val popular = activity.findViewById<RecyclerView>(R.id.popularGamesList)
        idleUntil { popular.childCount > 0 }
        popular.getChildAt(0).performClick()
        idleUntil { activity.findViewById<ChipGroup?>(R.id.tagsGroup)?.childCount == 2 }
        // Child 0 is g1's first chip, RPG; in the filter test g1, g3 and g4 all carry RPG, which
        // gives the three rows it waits for.
        activity.findViewById<ChipGroup>(R.id.tagsGroup).getChildAt(0).performClick()
        idleUntil { activity.getNavController().currentDestination?.id == R.id.catalogListFragment }
        return activity.findViewById(R.id.games_list)
    }

    private fun rows(list: RecyclerView): List<View> {
        // Measures and lays out in a 1080 by 4000 frame so the RecyclerView binds a holder for
        // each position; without this, findViewHolderForAdapterPosition returns null for unbound
        // rows and the !! throws.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun titles(list: RecyclerView) = rows(list).map { it.findViewById<android.widget.TextView>(R.id.catalog_title).text.toString() }

    /** Checks the row [text] of the list dialog that [button] opens, and confirms it. */
    private fun pick(button: View, text: String) {
        // Idling the main looper lets the list dialog show before ShadowDialog.getLatestDialog
        // reads it.
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog() as MaterialDialog
        // first throws when no row has the text, which fails the test.
        rows(picker.getRecyclerView()).first { it.findViewById<android.widget.TextView>(R.id.md_title).text.toString() == text }.performClick()
        picker.getActionButton(WhichButton.POSITIVE).performClick()
    }

    @Test
    fun theListsFilterButtonSortsTheListAndKeepsOneTypesGames() {
        // Both added games carry RPG, so the RPG list holds g1, g3 and g4 in likes order 300, 100,
        // 10, as the first assertion expects.
        server.addGame(game("g3", "Third Tale", "RPG;Fantasy", 100, prefixes = "Ren'Py"))
        server.addGame(game("g4", "Another Quest", "RPG", 10, prefixes = "RPGM"))
        val activity = openHome()
        val list = openTagList(activity)
        idleUntil { list.adapter?.itemCount == 3 }
        assertEquals(listOf("First Quest", "Third Tale", "Another Quest"), titles(list))

        val fab = activity.findViewById<View>(R.id.fab)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        var filter = (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
        // Title A–Z reorders the three rows to Another Quest, First Quest, Third Tale.
        pick(filter.findViewById(R.id.dialogCatalogManageButton), "Title A–Z")
        filter.findViewById<View>(R.id.okBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Another Quest", "First Quest", "Third Tale"), titles(list))

        // the type filter keeps the sort order it was given
        fab.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        filter = (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView()
        // RPG Maker keeps g1 and g4, whose prefixes hold RPGM, and drops g3 (Ren'Py); the two rows
        // stay in the A–Z order set earlier.
        pick(filter.findViewById(R.id.addBtn), "RPG Maker")
        assertEquals("RPG Maker", filter.findViewById<android.widget.TextView>(R.id.addBtn).text.toString())
        filter.findViewById<View>(R.id.okBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Another Quest", "First Quest"), titles(list))
    }

    @Test
    fun signUpAndSignInAgainstTheServerAndHomeGreetsTheUser() {
        // Calls go straight to the server: register gives true on success, and null with lastError
        // set for a taken name; login gives null for a wrong password.
        val api = CatalogAPI(context)
        assertEquals(true, api.register("ann", "secret", "ann@mail.example"))
        assertNull(api.register("ann", "other", "ann2@mail.example"))
        assertEquals("Username already taken", api.lastError)
        assertNull(api.login("ann", "wrong"))
        assertEquals("ann", api.login("ann", "secret")?.username)

        // the stored key signs the catalog in when it opens
        val activity = openHome()
        assertEquals("ann", activity.catalogApi?.user?.username)
        assertTrue(activity.findViewById<MaterialTextView>(R.id.welcome).text.contains("ann"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loginButton).visibility)
    }

    /** Bob reviews g1, then Ann registers and stays signed in. */
    private fun bobReviewsG1AndAnnSignsIn() {
        // A fresh CatalogAPI posts the review, so Bob's key must come from the one that the login
        // stored.
        CatalogAPI(context).apply { register("bob", "pw", "bob@mail.example"); login("bob", "pw") }
        assertEquals(true, CatalogAPI(context).addORUpdateReview("g1", "Bob liked it.", 4.0))
        // Removing the stored key signs Bob out, so the later instances act as Ann.
        File(context.filesDir, ".authkey").delete()
        CatalogAPI(context).apply { register("ann", "secret", "ann@mail.example"); login("ann", "secret") }
    }

    @Test
    fun aReviewWrittenOnTheGameScreenIsReadBack() {
        bobReviewsG1AndAnnSignsIn()

        val activity = openHome()
        // Navigates directly to the game screen with g1 as the serialized argument instead of
        // clicking a home row.
        activity.getNavController().navigate(R.id.actionGameCreator, Bundle().apply { putSerializable("game", activity.items[0]) })
        val addReview = { activity.findViewById<View>(R.id.add_review) }
        // Waits until the reviews button is enabled and the add button is shown before clicking,
        // so the click lands on a visible button.
        idleUntil { activity.findViewById<View>(R.id.view_reviews)?.isEnabled == true && addReview().visibility == View.VISIBLE }
        addReview().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getCustomView().findViewById<RatingBar>(R.id.rating).rating = 5f
        dialog.getCustomView().findViewById<EditText>(R.id.review_text).setText("Ann loved it.")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { activity.findViewById<MaterialTextView>(R.id.user_review_text).text.toString() == "Ann loved it." }

        val reviews = CatalogAPI(context).getReview(game = "g1")!!
        assertEquals(listOf("Bob liked it." to 4.0, "Ann loved it." to 5.0), reviews.map { it.review to it.rating })
        // The average of Bob's 4.0 and Ann's 5.0 is 4.5; a delta of 0.0 requires the exact value.
        assertEquals(4.5, CatalogAPI(context).getGameData("g1")!!.rating, 0.0)

        // the reviews screen lists the others' reviews
        activity.findViewById<View>(R.id.view_reviews).performClick()
        idleUntil { activity.getNavController().currentDestination?.id == R.id.catalogReviewsFragment }
        val list = activity.findViewById<RecyclerView>(R.id.review_list)
        // Only Bob's row is expected, since Ann's own review appears in user_review_text instead.
        idleUntil { list.childCount == 1 }
        assertEquals("Bob liked it.", list.getChildAt(0).findViewById<android.widget.TextView>(R.id.content).text.toString())
    }

    @Test
    fun theSignedInUsersOwnReviewIsShownApartAndNotInTheReviewsList() {
        bobReviewsG1AndAnnSignsIn()
        // Ann's review is posted before the screen opens, so the game screen must load it from the
        // server.
        assertEquals(true, CatalogAPI(context).addORUpdateReview("g1", "Ann loved it.", 5.0))

        val activity = openHome()
        activity.getNavController().navigate(R.id.actionGameCreator, Bundle().apply { putSerializable("game", activity.items[0]) })
        idleUntil { activity.findViewById<MaterialTextView?>(R.id.user_review_text)?.text.toString() == "Ann loved it." }

        activity.findViewById<View>(R.id.view_reviews).performClick()
        idleUntil { activity.getNavController().currentDestination?.id == R.id.catalogReviewsFragment }
        val list = activity.findViewById<RecyclerView>(R.id.review_list)
        assertEquals(listOf("Bob liked it."), rows(list).map { it.findViewById<android.widget.TextView>(R.id.content).text.toString() })
    }

    @Test
    fun aSignedInUserDeletesTheirOwnReview() {
        bobReviewsG1AndAnnSignsIn()
        val api = CatalogAPI(context)
        assertEquals(true, api.addORUpdateReview("g1", "Ann loved it.", 5.0))
        val anns = api.getReview(game = "g1")!!.single { it.review == "Ann loved it." }
        // deleteReview takes the stored key and the id of Ann's review, found by its text.
        assertEquals(true, api.deleteReview(api.authkey!!, anns.id))
        assertEquals(listOf("Bob liked it."), api.getReview(game = "g1")!!.map { it.review })
    }

    @Test
    fun theLaunchersStartFetchesTheHtmlPlayersPatchList() {
        // patches.json goes under the server's data folder in assets; starting the launcher should
        // copy it to AlriRa/patches.json on external storage.
        File(context.cacheDir, "catalog-server/assets").mkdirs()
        File(context.cacheDir, "catalog-server/assets/patches.json").writeText("""{"Game.js": "patched"}""")
        startProviders()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val patches = File(Environment.getExternalStorageDirectory(), "AlriRa/patches.json")
        idleUntil { patches.exists() && patches.readText() == """{"Game.js": "patched"}""" }
    }
}
