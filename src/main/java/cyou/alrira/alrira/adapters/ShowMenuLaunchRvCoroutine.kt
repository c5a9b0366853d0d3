/*
 * Launches the game through LauncherUtils.launchGame with rv.rb under the customScript key; any
 * exception is logged, then answered with showPluginMessage for the game's type.
 */
package cyou.alrira.alrira.adapters

import android.os.Bundle
import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.LogUtils

suspend fun showMenuLaunchRvCoroutine(view: View, item: Game) {
    val params = Bundle()

    params.putString("customScript", "rv.rb")
    try {
        LauncherUtils.launchGame(view.context, item, params)
    } catch (e: Exception) {
        LogUtils.logMessage("Launcher : Unknown game type.")

        LauncherUtils.showPluginMessage(view.context, item.type)
    }
}
