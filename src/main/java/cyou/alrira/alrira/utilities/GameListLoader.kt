/*
 * Reads the game catalogue as a single JSON list stored in a zip archive, preferring a downloaded
 * copy over the packaged one. It then drops adult entries unless the user has explicitly turned
 * the filter off.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import app.AppHelpers
import cyou.alrira.commons.models.getBooleanSetting
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.lingala.zip4j.io.inputstream.ZipInputStream
import org.json.JSONArray
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Loads game entries from a metadata.zip archive in the app's files directory
 * (or a bundled asset fallback), filtering them by the content filter setting.
 */
abstract class GameListLoader {
    companion object {
        /**
         * Unknown JSON keys are ignored, so extra fields in the metadata do not make decoding
         * fail.
         */
        @JvmField
        val json = Json { ignoreUnknownKeys = true }

        @JvmStatic
        fun loadGameEntries(context: Context): List<GameEntry> {
            val zipFile = File(context.filesDir.absolutePath + "/" + "metadata.zip")
            // Only opening the archive is guarded: a missing asset yields an empty list, but read
            // or decode errors further down propagate to the caller.
            val zipInput = try {
                if (zipFile.exists()) {
                    ZipInputStream(FileInputStream(zipFile))
                } else {
                    ZipInputStream(context.assets.open("metadata.zip"))
                }
            } catch (_: Exception) {
                return emptyList()
            }
            val entries = zipInput.use {
                // Moves the stream to the first entry; only that entry is read, and any later
                // entries in the archive are ignored.
                it.nextEntry
                val body = BufferedReader(InputStreamReader(it, Charsets.UTF_8), 8192).readText()
                json.decodeFromString(ListSerializer(GameEntry.serializer()), body)
            }
            // Both settings must agree to skip filtering. For example, contentFilter false with
            // contentFilterDisabled unset (default false) still filters.
            if (!getBooleanSetting(AppHelpers.getSettings().app, "contentFilter", true)
                && getBooleanSetting(AppHelpers.getSettings().app, "contentFilterDisabled", false)
            ) {
                return entries
            }
            // Keep only entries whose metadata explicitly marks them as not NSFW
            return entries.filter { entry ->
                val other = entry.other
                if (other == null || other.isBlank()) {
                    return@filter false
                }
                // `other` must hold a JSON array of objects; malformed text makes JSONArray throw,
                // and the exception escapes loadGameEntries.
                val raw = JSONArray(entry.other)
                val len = raw.length()
                for (i in 0 until len) {
                    val obj = raw.getJSONObject(i)
                    // The first object that has an "nsfw" key decides. For example,
                    // [{"a":1},{"nsfw":false}] keeps the entry, while {"nsfw":true} drops it.
                    if (obj.has("nsfw")) {
                        return@filter !obj.getBoolean("nsfw")
                    }
                }
                // An array with no "nsfw" key anywhere, including an empty one, drops the entry.
                false
            }
        }
    }
}
