/*
 * Starts the game through LauncherUtils.startGame with mapoptimizer.rb under the customScript key;
 * any exception is logged, then answered with the plugin-needed message for the game's type.
 */
package cyou.alrira.alrira.adapters

import android.os.Bundle
import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.LogUtils

suspend fun showMenuAlternateLaunchMapOptimizerCoroutine(view: View, item: Game) {
    val params = Bundle()

    params.putString("customScript", "mapoptimizer.rb")
    try {
        LauncherUtils.startGame(view.context, item, params)
    } catch (e: Exception) {
        LogUtils.logMessage("Launcher : Unknown game type.")

        LauncherUtils.showPluginNeededMessage(view.context, item.type)
    }
}
