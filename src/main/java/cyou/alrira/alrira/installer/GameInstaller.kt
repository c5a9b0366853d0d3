/*
 * Installs a game archive whose manifest the activity has already loaded, and is meant to run off
 * the main thread. It hides the buttons, extracts the archive into gamePath and reports percentage
 * progress, then registers a Game built from the manifest in the shared game map and saves that
 * map. Every view change goes through runOnUiThread. A failed extraction shows a failure message
 * and the OK button, then throws.
 */
package cyou.alrira.alrira.installer

import android.view.View
import cyou.alrira.commons.models.Game
import app.AppHelpers
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.save
import java.io.File

class GameInstaller(
    private val activity: InstallerActivity,
    private val gameFolder: File,
    private val gamePath: String,
) {
    fun run() {
        if (!gameFolder.exists()) {
            gameFolder.mkdirs()
        }
        // The one-element array is a mutable box shared with the progress callback, and the value
        // in it is written only on the UI thread.
        var progressPercentage = FloatArray(1)
        // Extract zip and notify UI
        try {
            activity.runOnUiThread {
                activity.cancelButton.visibility = View.INVISIBLE
                activity.installButton.visibility = View.INVISIBLE
            }

            activity.gameArchive?.extract(gamePath) { process, total ->
                showProgress(process, total, progressPercentage)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            activity.runOnUiThread {
                activity.messageTextView.text =
                    activity.resources.getString(R.string.installation_failed)
                activity.cancelButton.text = activity.resources.getString(R.string.ok)
                activity.cancelButton.visibility = View.VISIBLE
            }
            // Rethrowing ends run() before the game is added to the map, and it hands the failure
            // to the coroutine that called run().
            throw Exception()
        }

        // Add game to map
        val manifest = activity.manifest
        // The icon path is joined to the install folder, so an icon "icon.png" in /x/games/abc
        // becomes "/x/games/abc/icon.png"; manifest!! throws if the activity never parsed a
        // manifest.
        val game = Game(
            manifest!!.name,
            manifest.id,
            gamePath,
            manifest.executable,
            "$gamePath/${manifest.icon}",
            manifest.version,
            manifest.type,
            false
        )

        // Keyed by manifest id, so installing an id that already exists replaces the earlier
        // entry; this is the update case the activity offers.
        AppHelpers.getGameMap().map[game.id] = game

        save(AppHelpers.getGameMap())

        activity.runOnUiThread {
            showCompleted(game.title)
        }
    }

    private fun showProgress(process: Long, total: Long, progressPercentage: FloatArray) {
        activity.runOnUiThread {
            // For example, 512 of 2048 bytes gives 25.0, shown as "25.00".
            progressPercentage[0] = (process.toFloat() / total) * 100
            
            // Show progress
            activity.messageTextView.text =
                activity.resources.getString(
                    R.string.installer_progress_format,
                    "%.2f".format(progressPercentage[0])
                )
        }
    }

    /**
     * Touches views directly, so callers must already be on the UI thread, as run() is.
     */
    private fun showCompleted(gameTitle: String?) {
        activity.messageTextView.text =
            activity.resources.getString(R.string.installed_format, gameTitle)
        activity.cancelButton.text = activity.resources.getString(R.string.ok)
        activity.cancelButton.visibility = View.VISIBLE
    }
}
