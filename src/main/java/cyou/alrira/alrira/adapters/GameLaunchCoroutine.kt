/*
 * Launches a game from the list. If its folder exists, the play count in the stored game map is
 * incremented and saved, and then the game is started. Types listed in the adapter's rgssEngines
 * need their runtime installed first; otherwise RuntimeInstaller's install dialog is shown instead
 * of a launch. When launchGame returns false, notifyPluginNeeded is called. A missing folder or
 * any exception ends in the file-access error dialog, which is built on the main thread whatever
 * dispatcher runs this.
 */
package cyou.alrira.alrira.adapters

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.utilities.RuntimeInstaller
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.LogUtils
import app.AppHelpers
import dialogs.SafeDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GameLaunchCoroutine(val item: Game, val adapter: GameListAdapter, val view: View) {

    suspend fun run() {
        fun showFileAccessError(view: View) {
            SafeDialog(view.context).show {
                title(R.string.error)
                message(R.string.could_not_access_game_files)
                positiveButton(R.string.ok) { dialog -> dialog.dismiss() }
            }
        }

        fun runLauncherAction(gameTypeHelper: RuntimeInstaller) {
            gameTypeHelper.showInstallDialog()
        }

        try {
            if (File(item.folder).exists()) {
                val map = AppHelpers.getGameMap()

                // Only games already in the map are counted; an unknown id skips the save.
                map.map[item.id]?.let {
                    // A null play count is treated as 0, so the first launch stores 1.
                    it.playCount = (it.playCount ?: 0) + 1
                    map.map[item.id] = it

                    save(map)
                }

                if (adapter.rgssEngines.contains(item.type)) {
                    val gameTypeHelper = RuntimeInstaller(view.context, item.type)

                    if (gameTypeHelper.isInstalled()) {
                        if (!LauncherUtils.launchGame(view.context, item)) notifyPluginNeeded(view, item)
                    } else {
                        Handler(Looper.getMainLooper())
                            .post { runLauncherAction(gameTypeHelper) }
                    }
                } else {
                    // Types outside rgssEngines start directly, with no readiness check. No runtime
                    // for the type: the plugin-needed message.
                    if (!LauncherUtils.launchGame(view.context, item)) notifyPluginNeeded(view, item)
                }
            } else {
                Handler(Looper.getMainLooper())
                    .post { showFileAccessError(view) }
            }
        } catch (e: Exception) {
            LogUtils.logMessage("Launcher : Unknown game type.")
            LogUtils.logMessage(Log.getStackTraceString(e))
            withContext(Dispatchers.Main) { showFileAccessError(view) }
        }
    }
}
