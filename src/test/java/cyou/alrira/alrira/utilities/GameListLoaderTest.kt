/*
 * Checks that the game catalog is read from the first entry of a zip in the app's files directory,
 * and that the content filter decides which entries come back. The first test writes the archive,
 * loads once with default settings, then changes two settings and loads again; the second loads
 * with no archive present.
 */
package cyou.alrira.alrira.utilities

import org.robolectric.RuntimeEnvironment
import android.content.Context
import app.AppHelpers
import cyou.alrira.commons.models.PrimitiveData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class GameListLoaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun readsTheFirstEntryOfMetadataZipAndFiltersNsfwGames() {
        // There are three entries: one tagged not nsfw with an extra "unknown" key the loader must
        // tolerate, one tagged nsfw, and one with no "other" field at all.
        val games = """[
            {"id":"1","title":"Safe","version":"1.0","other":"[{\"nsfw\":false}]","unknown":1},
            {"id":"2","title":"Adult","version":"1.0","other":"[{\"nsfw\":true}]"},
            {"id":"3","title":"Untagged","version":"2"}]"""
        ZipOutputStream(File(context.filesDir, "metadata.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("games.json")); it.write(games.toByteArray()); it.closeEntry()
        }
        // By default only "Safe" comes back, so the untagged entry is dropped along with the nsfw
        // one.
        assertEquals(listOf("Safe"), GameListLoader.loadGameEntries(context).map { it.title })

        AppHelpers.getSettings().app["contentFilter"] = PrimitiveData(null, null, false)
        AppHelpers.getSettings().app["contentFilterDisabled"] = PrimitiveData(null, null, true)
        assertEquals(listOf("Safe", "Adult", "Untagged"), GameListLoader.loadGameEntries(context).map { it.title })
    }

    @Test
    fun noCatalogGivesAnEmptyList() {
        assertEquals(emptyList<GameEntry>(), GameListLoader.loadGameEntries(context))
    }
}
