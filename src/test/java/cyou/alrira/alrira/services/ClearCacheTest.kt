/*
 * Checks the cache cleaner in its two forms, a WorkManager worker and a started service, against
 * the same folder layout. Setup creates four folders, each with a www subfolder, under
 * AlriRa/games and puts one of them in the game map. Whichever runs, only the folder named in
 * lowercase hex that no game points at may be deleted.
 */
package cyou.alrira.alrira.services

import android.os.Environment
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.AppHelpers
import cyou.alrira.alrira.idleUntil
import cyou.alrira.alrira.startProviders
import cyou.alrira.commons.models.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClearCacheTest {
    private val games = File(Environment.getExternalStorageDirectory(), "AlriRa/games")
    /**
     * Lowercase hex and not used by any game: the only folder expected to go.
     */
    private val unused = File(games, "0123456789ab")
    /**
     * Also lowercase hex, but kept because game g1 points at it.
     */
    private val used = File(games, "abcdef012345")
    private val notHex = File(games, "saves-backup")
    /**
     * The same digits as unused but in upper case; it is kept, so the name match is
     * case-sensitive.
     */
    private val upperHex = File(games, "0123456789AB")

    @Before
    fun start() {
        startProviders()
        for (folder in listOf(unused, used, notHex, upperHex)) File(folder, "www").mkdirs()
        // The game is only put in the in-memory map, with no save, which is enough for the cleaner
        // to treat the folder as used.
        AppHelpers.getGameMap().map["g1"] = Game("Used", "g1", used.absolutePath, type = "html")
    }

    private fun assertOnlyUnusedHexFolderDeleted() {
        assertFalse(unused.exists())
        assertTrue(used.exists())
        assertTrue(notHex.exists())
        assertTrue(upperHex.exists())
    }

    @Test
    fun workerDeletesOnlyUnreferencedHexFolders() {
        val request = OneTimeWorkRequestBuilder<ClearCacheWorker>().build()
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        workManager.enqueue(request)
        // The work runs outside the test thread, so its state is polled until it is finished, then
        // checked for SUCCEEDED.
        idleUntil { workManager.getWorkInfoById(request.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get().state)
        assertOnlyUnusedHexFolderDeleted()
    }

    @Test
    fun serviceDeletesOnlyUnreferencedHexFoldersAndStops() {
        val service = Robolectric.buildService(ClearCacheService::class.java).create().get()
        // The service does its cleaning after create() and stops itself when done; the wait ends
        // on that stop.
        idleUntil { shadowOf(service).isStoppedBySelf }
        assertOnlyUnusedHexFolderDeleted()
    }
}
