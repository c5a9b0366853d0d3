/*
 * Sets gameEntry.type from FileUtils.findGameTypeAsync, given the entry's folder and executable as
 * File objects.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.utilities.FileUtils
import java.io.File

suspend fun LauncherFragment.detectGameType() {
    val executableFile = File(gameEntry.executable)
    val gameFolderPath = File(gameEntry.folder)

    gameEntry.type = FileUtils.findGameTypeAsync(gameFolderPath, executableFile)
}
