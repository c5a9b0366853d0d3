/*
 * Copies the bundled asset renpy/xun.rpy into the game's game subfolder, then passes the game, an
 * empty Bundle and FLAG_ACTIVITY_PREVIOUS_IS_TOP to LauncherUtils.startGame.
 */
package cyou.alrira.alrira.adapters

import android.content.Intent
import android.os.Bundle
import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File

suspend fun showMenuAlternateCopyXunRpyCoroutine(view: View, item: Game) {
    val params = Bundle()
    // Copy the bundled script into the game folder before launching
    val inputStream = view.context.assets.open("renpy/xun.rpy")
    inputStream.use {
        val outputStream = File(item.folder + "/game/xun.rpy").outputStream()
        // Both streams are closed even if the copy throws, and the copy finishes before startGame
        // is called.
        outputStream.use { inputStream.copyTo(outputStream, 8192) }
    }
    LauncherUtils.startGame(view.context, item, params, Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
}
