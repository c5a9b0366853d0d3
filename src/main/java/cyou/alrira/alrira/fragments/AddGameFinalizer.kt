package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.utilities.GameUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import app.AppHelpers
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Creates the dot files in the copied game folder, builds the new [Game]
 * entry, persists it through [save], reloads the game list on the main
 * thread and looks for an RGSS archive in the folder.
 */
class AddGameFinalizer(
    private val folder: File,
    private val gameTitle: String,
    private val fragment: LauncherFragment,
    private val icon: String,
    private val gameVersion: String,
    private val gameType: Ref.ObjectRef<String>,
    private val rgssaFile: Ref.ObjectRef<File?>,
) {
    operator fun invoke() {
        try {
            // A failure here is only logged, so the game is still added without the dot files.
            val noMediaFile = File(folder.absolutePath + "/.nomedia")
            val noSearchFile = File(folder.absolutePath + "/.nosearch")
            if (!noMediaFile.exists()) noMediaFile.createNewFile()
            if (!noSearchFile.exists()) noSearchFile.createNewFile()
        } catch (ex: Exception) {
            GameUtils.logMessage("Could not create dot files.")
        }

        val game = Game(
            gameTitle,
            fragment.query,
            folder.absolutePath,
            null,
            icon,
            gameVersion,
            gameType.element,
            true,
            System.currentTimeMillis(),
            0,
        )

        val gameMap = AppHelpers.getGameMap()
        // Keyed by fragment.query, so a game already stored under the same key is replaced.
        gameMap.map[fragment.query] = game
        save(gameMap)
        AlriRa.gameMap = gameMap

        // The list is rebuilt from the whole saved map, so it holds every stored game and not just
        // this one.
        fragment.games.clear()
        fragment.games.addAll(gameMap.map.values)

        // The refresh is posted because this runs on Dispatchers.IO, and views may only be touched
        // on the main thread.
        fragment.postOnMainThread { fragment.postInitialRefresh() }

        // The archive is handed back through the shared ref, so the caller reads it after invoke
        // returns.
        rgssaFile.element = LauncherUtils.findRgssArchive(folder)
    }
}
