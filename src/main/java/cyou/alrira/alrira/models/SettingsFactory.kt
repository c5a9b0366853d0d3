package cyou.alrira.alrira.models

import android.os.Environment
import app.AppHelpers
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.Settings
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Reads and writes the app's settings: the global ones in the configuration folder, a game's own in
 * the configuration.json that the players read (in the game folder when it is on shared storage,
 * else in AlriRa/games/<id>).
 */
object SettingsFactory {
    private val json = Json { ignoreUnknownKeys = true }

    private fun file(game: Game?): File = when {
        game == null -> File(AppHelpers.getConfigurationDir(), "settings.json")
        game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath) ->
            File(game.folder, "configuration.json")
        else -> File(Environment.getExternalStorageDirectory(), "AlriRa/games/${game.id}/configuration.json")
    }

    fun loadDefault(): Settings = Settings()

    /** The global settings; the defaults when none were saved or the file can't be read. */
    fun load(): Settings = load(null) ?: loadDefault()

    /** The game's own settings (the global ones for null), or null when it has none. */
    fun load(game: Game?): Settings? {
        val file = file(game)
        if (!file.exists()) return null
        return try {
            json.decodeFromString(Settings.serializer(), file.readText())
        } catch (e: Exception) {
            null
        }
    }

    fun save(settings: Settings, game: Game?) {
        val file = file(game)
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(Settings.serializer(), settings))
    }
}
