/*
 * Reads game.cfg from the root of a zip archive and builds a Game from its key=value lines, with
 * its folder at AlriRa/games/<id> under external storage. A blank id is derived from the title,
 * and the id must resolve to a folder inside the games directory. Any exception, from a missing
 * entry to a rejected id, is logged and gives a null result.
 */
package cyou.alrira.alrira.utilities

import android.os.Environment
import android.util.Log

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch

import net.lingala.zip4j.ZipFile

suspend fun getGameAsync(file: ZipFile): Game? {
    return try {
        var title = ""
        var id = ""
        var execFile = ""
        var icon = ""
        var version = ""
        var type = ""
        val inputStream = file.getInputStream(file.getFileHeader("game.cfg"))
        val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
        reader.use {
            var line = reader.readLine()
            while (line != null) {
                if (line.contains("=")) {
                    val list = line.split("=")
                    // Destructuring takes the first two parts only, so the value ends at any
                    // second '='.
                    val (key, value) = list
                    // Unknown keys are ignored, and a repeated key keeps its last value.
                    when (key) {
                        "title" -> title = value
                        "id" -> id = value
                        "execFile" -> execFile = value
                        "icon" -> icon = value
                        "version" -> version = value
                        "type" -> type = value
                    }
                }

                line = reader.readLine()
            }
        }

        if (id.isBlank()) {
            id = LauncherUtils.sanitizeTitle(title)
        }

        val gamesDir = File(Environment.getExternalStorageDirectory().absolutePath, "AlriRa/games").canonicalFile
        val gameDir = File(gamesDir, id).canonicalFile
        // An id such as ../x resolves to AlriRa/x, lacks the games prefix and is rejected here, so
        // the catch below returns null.
        if (!gameDir.path.startsWith(gamesDir.path + File.separator)) {
            throw IllegalArgumentException("Game id $id does not name a folder inside ${gamesDir.path}")
        }

        val path = "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/$id"

        Game(title, id, path, execFile, icon, version, type, false)
    } catch (e: Exception) {
        val appContext = AlriRa.applicationContext
        val msg = "RGA : ${Log.getStackTraceString(e)}"
        Log.d("AlriRa", msg)
        // Logging runs in its own IO coroutine, so null is returned without waiting for the
        // message to be written.
        CoroutineScope(IO).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
            LogUtils.logMessage(msg)
        }
        null
    }
}
