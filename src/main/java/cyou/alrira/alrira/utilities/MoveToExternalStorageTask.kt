/*
 * Collects the games flagged scoped from the loaded game map and moves each one in turn. For each
 * game it compares the folder's size with free external space, copies the folder, deletes the
 * original, and saves the new path in the map. All dialog calls are posted to the main looper, so
 * run can be called off the UI thread. A copy failure or a space shortfall stops the loop, but
 * games already moved stay saved.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.save
import dialogs.MaterialDialogBuilder
import java.io.File

/**
 * Moves every game flagged scoped into AlriRa/games/<id> under external storage and records the
 * new folder in the game map.
 */
internal class MoveToExternalStorageTask(
        private val progressDialog: MaterialDialogBuilder,
        private val context: Context
) {
    fun run() {
        val gameMap = AlriRa.loadGameMap()

        val games = ArrayList<Game>()
        gameMap.map.entries.forEach {
            val game = it.value
            // The == true check treats a null scoped flag as not scoped.
            if (game.scoped == true) {
                games.add(game)
            }
        }

        // With no scoped games, run returns without showing any dialog.
        if (games.size > 0) {
            Handler(Looper.getMainLooper()).post {
                progressDialog.show()
            }

            for (game in games) {
                val currentFolder = File(game.folder)
                val newLocation = File(Environment.getExternalStorageDirectory().absolutePath + "/AlriRa/games/" + game.id)

                var size: Long = 0
                // Only regular files are counted, at any depth. For example, a 3 MB file plus a 2
                // MB file in a subfolder gives 5 MB.
                for (file in currentFolder.walkTopDown()) {
                    if (file.isFile) {
                        size += file.length()
                    }
                }

                val externalStat = StatFs(Environment.getExternalStorageDirectory().path)
                // Free bytes equal the block size times the available blocks. For example, 4096 ×
                // 1000 = 4,096,000 bytes.
                val externalAvailableSpace = externalStat.blockSizeLong * externalStat.availableBlocksLong
                // The comparison is strict, so free space exactly equal to the size counts as not
                // enough.
                val allocate = externalAvailableSpace > size
                if (allocate) {
                    // enough space available
                    try {
                        newLocation.mkdirs()
                        FileUtils.copyDirectory(currentFolder, newLocation)
                        // The original is deleted only after copyDirectory returns without
                        // throwing.
                        currentFolder.deleteRecursively()
                    } catch (e: java.lang.Exception) {
                        Log.d("LauncherUtils", Log.getStackTraceString(e))
                        // Closes the progress dialog and shows the failure dialog on the main thread.
                        MoveToExternalStorageErrorHandler(progressDialog, context).invoke(e)
                        // Returning here skips the remaining games and the success dialog.
                        return
                    }

                    // set new path
                    myH@ run {
                        // The map is reloaded from storage before each save, so every update
                        // builds on the saved state, including earlier moves in this loop.
                        val map = GameMapLoader.load()
                        game.folder = newLocation.absolutePath
                        game.scoped = false
                        map.map[game.id] = game
                        map.save()
                        // Keeps the in-memory map in step with what was just saved.
                        AlriRa.gameMap = map;

                        return@myH
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        progressDialog.dismiss()
                        MaterialDialogBuilder(context).also {
                            it.message(res = R.string.storage_space_not_enough)
                            it.positiveButton(res = R.string.ok,click = NoSpaceOkFirst(it))
                        }.show()
                    }
                    // stop here, the dialog after the loop is only for a finished move
                    return
                }
            }
            // This is reached only when every scoped game was moved.
            Handler(Looper.getMainLooper()).post {
                progressDialog.dismiss()
                MaterialDialogBuilder(context).also {
                    it.message(res = R.string.games_moved)
                    it.positiveButton(res = R.string.ok,click = NoSpaceOkSecond(it))
                }.show()
            }
        }
    }
}
