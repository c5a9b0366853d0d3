/*
 * Reads the game database, a JSON list of GameEntry stored as the first entry of a zip, preferring
 * a copy in the app's files directory over the bundled asset.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import net.lingala.zip4j.io.inputstream.ZipInputStream

object GameDB {

    /**
     * Unknown JSON keys are skipped instead of failing the decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    fun loadGames(context: Context) : List<GameEntry> {
        val internalPath = context.filesDir.absolutePath + "/gamedb.zip"
        val internalDB = File(internalPath)

        // Prefer the database stored in app files, fall back to the bundled asset
        return json.decodeFromString<List<GameEntry>>(
            try {
                if (internalDB.exists()) {
                    ZipInputStream(internalDB.inputStream())
                } else {
                    ZipInputStream(context.assets.open("gamedb.zip"))
                }
            } catch (_: Exception) {
                ZipInputStream(context.assets.open("gamedb.zip"))
            }.apply {
                // Positions the stream on the first zip entry; only that entry is read.
                nextEntry
            }.bufferedReader().use { it.readText() }
        )
    }
}
