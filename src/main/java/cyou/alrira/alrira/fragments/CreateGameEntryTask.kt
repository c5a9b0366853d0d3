/*
 * Registers a picked game folder as a launcher entry. It puts .nomedia and .nosearch marker files
 * in the folder, fills in a missing id, builds a Game from the fragment's gameEntry and writes it
 * into the saved game map. Once saved, the map replaces AlriRa.gameMap and a reload of the
 * fragment's games list is posted to the main thread. Last, the RGSS archive lookup result is
 * stored in the rgssaFile reference, which the caller shares.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.utilities.LogUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File
import kotlin.jvm.internal.Ref

class CreateGameEntryTask(
    private val fragment: LauncherFragment,
    private val executableFilename: String,
    private val rgssaFile: Ref.ObjectRef<File?>
) {

    fun run() {
        try {
            val nomediaFile = File("${fragment.gameEntry.folder}/.nomedia")
            val nosearchFile = File("${fragment.gameEntry.folder}/.nosearch")

            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile()
            }

            if (!nosearchFile.exists()) {
                nosearchFile.createNewFile()
            }
        } catch (e: Exception) {
            LogUtils.logMessage("Could not create dot files.")
        }

        // The id is also the map key below, so a blank id is replaced with the sanitized title
        // before the Game is built.
        if (fragment.gameEntry.id.isBlank()) {
            fragment.gameEntry.id = LauncherUtils.sanitizeTitle(fragment.gameEntry.title)
        }

        val newGame = Game(
            fragment.gameEntry.title,
            fragment.gameEntry.id,
            fragment.gameEntry.folder,
            executableFilename,
            fragment.gameEntry.icon,
            fragment.gameEntry.version,
            fragment.gameEntry.type,
            false,
            System.currentTimeMillis(),
            0
        )

        val appGameMap = GameMapLoader.load()

        // The map is keyed by id, so an existing entry with the same id is replaced, not
        // duplicated.
        appGameMap.map[fragment.gameEntry.id] = newGame

        appGameMap.save()

        AlriRa.gameMap = appGameMap

        // The list is rebuilt from the saved map on the main thread before the refresh, so the
        // refresh shows the new entry.
        val entries = appGameMap.map.values.toList()

        fragment.postOnMainThread {
            fragment.games.clear()

            fragment.games.addAll(entries)

            fragment.postInitialRefresh()
        }

        // The caller gets this result only through the shared reference, whose type allows null.
        // The assignment happens after the list refresh is posted, so the posted block may run
        // before or after it.
        rgssaFile.element = LauncherUtils.findRgssArchive(File(fragment.gameEntry.folder))
    }

}
