/*
 * Copies the bundled xde.rpy asset into the game's game folder, replacing any old copy, then
 * launches the game.
 */
package cyou.alrira.alrira.adapters

import android.content.Intent
import android.os.Bundle
import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File
import java.io.FileOutputStream

// Copies renpy/xde.rpy into the game folder and starts the game
private suspend fun injectXdeRpyAndStart(view: View, item: Game) {
    val options = Bundle()
    // Both streams close before launch; a missing game subfolder makes opening the output throw,
    // so nothing starts.
    view.context.assets.open("renpy/xde.rpy").use { input ->
        FileOutputStream(File(item.folder + "/game/xde.rpy")).use { output ->
            input.copyTo(output, 8192)
        }
    }
    LauncherUtils.startGame(view.context, item, options, Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
}
