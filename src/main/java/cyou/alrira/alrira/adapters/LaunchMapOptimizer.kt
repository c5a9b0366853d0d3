/*
 * Launches the game with a "customScript" extra naming mapoptimizer.rb. If launching throws, it
 * logs an unknown-type message and shows the plugin message for the game's type.
 */
package cyou.alrira.alrira.adapters

import android.os.Bundle
import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.LogUtils

suspend fun launchMapOptimizer(view: View, item: Game) {
  val extras = Bundle()
  extras.putString("customScript", "mapoptimizer.rb")

  try {
    LauncherUtils.launchGame(view.context, item, extras)
  } catch (e: Exception) {
    LogUtils.logMessage("Launcher : Unknown game type.")
    LauncherUtils.showPluginMessage(view.context, item.type)
  }
}
