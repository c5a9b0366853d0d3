package cyou.alrira.alrira.models

import app.AppHelpers
import cyou.alrira.commons.models.Game
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The user's library: every game and folder entry by id, in insertion order. GameMapLoader reads
 * it back from the configuration folder.
 */
@Serializable
data class GameMap(val map: LinkedHashMap<String, Game>)

val GameMap.Companion.relativePath: String get() = "/games.json"

fun GameMap.save() {
    val file = File(AppHelpers.getConfigurationDir().absolutePath + GameMap.relativePath)
    file.writeText(Json.encodeToString(GameMap.serializer(), this))
}

@JvmName("saveGameMap")
fun save(gameMap: GameMap) = gameMap.save()
