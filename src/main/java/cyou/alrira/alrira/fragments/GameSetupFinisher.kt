/*
 * Completes an import. It writes .nomedia and .nosearch marker files into the game folder, and a
 * failure there is only logged. It then makes sure query holds an id and registers the entry
 * through addGameEntry, whose callback refreshes the launcher.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.utilities.GameUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File
import kotlin.jvm.internal.Ref

/** Refresh the launcher after a game has been added. */
private fun LauncherFragment.refreshLauncher() {
    postInitialRefresh()
}

internal fun LauncherFragment.finishGameSetup(
    gameFolder: String?,
    gameTitle: Ref.ObjectRef<String>,
    execFile: String,
    gameVersion: Ref.ObjectRef<String?>,
    gameType: Ref.ObjectRef<String>,
    rgssaFile: Ref.ObjectRef<File?>,
) {
    try {
        File(gameFolder + "/.nomedia").also {
            val dotNoSearch = File(gameFolder + "/.nosearch")
            // The existence checks leave any marker file that is already there untouched.
            if (!it.exists()) it.createNewFile()
            if (!dotNoSearch.exists()) dotNoSearch.createNewFile()
        }
    } catch (e: Exception) {
        GameUtils.logMessage("Could not create dot files.")
    }
    // A non-blank query is kept as the entry id; only a blank one is replaced by the sanitized
    // title.
    if (query.isBlank()) query = LauncherUtils.sanitizeTitle(gameTitle.element)
    val title = gameTitle.element
    val id = query
    addGameEntry(
        title,
        id,
        gameFolder!!,
        gameIcon,
        execFile,
        gameVersion.element,
        gameType.element,
        rgssaFile.element,
    ) {
        refreshLauncher()
    }
}
