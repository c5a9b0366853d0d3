/*
 * Copies, deletes and unpacks game folders, and inspects a game's folder to guess its engine,
 * title and icon. The engine check in detectGameType is the core: findGameIcon calls it first and
 * uses the engine name to pick where to look for an image. Long or blocking work is sent to the IO
 * dispatcher, either through the suspend wrappers or through coroutines launched on their own
 * scopes. Most failures are logged through Log and LogUtils instead of being thrown, so callers
 * mostly get null, an empty string or false. Archive unpacking and PE parsing are done by the
 * native external functions at the end.
 */
package cyou.alrira.alrira.utilities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.DocumentsContract
import android.util.Log
import android.webkit.MimeTypeMap
import cyou.alrira.alrira.AlriRa
import games.detect.EngineDetector
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FileUtils {

    /**
     * 将指定目录的所有文件拷贝到目标目录
     * @param source 源目录
     * @param target 目标目录
     */
    @Throws(IOException::class)
    fun copyDir(source: File, target: File) {
        if (target.isFile)
            throw IOException("Target is a file.")

        if (!target.exists()) target.mkdirs()

        // Each child's path is made relative by cutting off the source prefix and then joined to
        // the target, so with source /a and target /b, /a/x/y.png is copied to /b/x/y.png.
        // Existing files at the target are overwritten.
        source.listFiles()?.forEach {
            val filePath = it.absolutePath.removePrefix(source.absolutePath)
            val newFile = File(target.absolutePath + filePath)

            // Skipping the target keeps the copy from descending into its own
            // output when the target lies inside the source.
            if(target.absolutePath == it.absolutePath){
                return@forEach
            } else if (it.isFile)
                newFile.outputStream().use { output -> it.inputStream().use { input -> input.copyTo(output) } }
            else if (it.isDirectory)
                copyDirExcluding(it, newFile, target)
        }
    }

    /**
     * Works like the child loop in copyDir at every deeper level, carrying the top-level target as
     * excluded. This keeps the skip working when the target sits several folders below the source.
     */
    @Throws(IOException::class)
    private fun copyDirExcluding(source: File, target: File, excluded: File) {
        if (!target.exists()) target.mkdirs()
        source.listFiles()?.forEach {
            val newFile = File(target.absolutePath + it.absolutePath.removePrefix(source.absolutePath))
            if (it.absolutePath == excluded.absolutePath)
                return@forEach
            else if (it.isFile)
                newFile.outputStream().use { output -> it.inputStream().use { input -> input.copyTo(output) } }
            else if (it.isDirectory)
                copyDirExcluding(it, newFile, excluded)
        }
    }

    /**
     * Deletes children depth-first before the folder itself, because File.delete fails on a folder
     * that is not empty. For a plain file, listFiles returns null, so it goes straight to delete.
     * Errors are never thrown to the caller. A failed delete or an exception is only written to
     * Logcat and to LogUtils on a separate IO coroutine whose handler drops any error.
     */
    fun deleteRecursively(dir: File) {
        val handler = CoroutineExceptionHandler { _, _ -> }
        try {
            dir.listFiles()?.forEach {
                if (it.absolutePath != dir.parentFile?.absolutePath ?: "") {
                    if (it.name == "." || it.name == "..") {
                        return@forEach
                    }
                    deleteRecursively(it)
                }
            }
            if (!dir.delete()) {
                val ex = "FileUtils : Failed to delete ${dir.absolutePath}"
                val c = AlriRa.applicationContext!!
                Log.d("AlriRa", ex)
                CoroutineScope(Dispatchers.IO).launch(handler) { LogUtils.logMessage(ex) }
            }
        } catch (e: Exception) {
            val ex = "FileUtils : " + Log.getStackTraceString(e)
            val c = AlriRa.applicationContext!!
            Log.d("AlriRa", ex)
            CoroutineScope(Dispatchers.IO).launch(handler) { LogUtils.logMessage(ex) }
        }
    }

    /**
     * Suspending wrapper that runs the blocking recursive delete on the IO dispatcher.
     */
    suspend fun deleteDirAsync(dir: File) = withContext(Dispatchers.IO) { deleteRecursively(dir) }

    /**
     * Shows a dialog the user cannot cancel while the native RGSSA extractor unpacks the archive
     * into the folder that holds it. The show and dismiss tasks are both posted to the main
     * looper, and the show task is posted first, so it runs before the dismiss. invokeOnCompletion
     * also runs if the job fails or is cancelled, so the dialog is dismissed in those cases too.
     */
    fun extractRGSSAWithProgress(file: File, context: Context) {
        var alertDialog: AlertDialog? = null

        // Post the task to the main thread to show the dialog
        Handler(Looper.getMainLooper()).post {
            alertDialog = AlertDialog.Builder(context).setCancelable(false).show()
        }

        // Starts false, so the archive is deleted only when extractRGSSA returns true.
        var success = false

        // Launch a coroutine for the background work
        val job = CoroutineScope(Dispatchers.IO).launch {
            success = extractRGSSA(file.absolutePath, file.parent)
        }

        // Handle the completion or cancellation of the coroutine
        job.invokeOnCompletion {
            if (success) {
                file.delete()
            }

            // Post the task to the main thread to dismiss the dialog
            Handler(Looper.getMainLooper()).post {
                alertDialog?.dismiss()
            }
        }
    }

    /**
     * Returns an engine name after probing files next to the executable. The first branch that
     * matches wins, so the order of the checks matters. For example, a folder that holds both
     * www/js/rpg_core.js and www is reported as rpgmmv, never html, and RGSS3/RGSS2 markers are
     * checked before the mkxp-z runtime test, which comes before the RGSS1 ones. The folder
     * argument is only logged.
     */
    fun detectGameType(folder: File, executable: File): String {

        Log.d("AlriRa", "Searching game in ${folder.absolutePath}")

        val directory = executable.parent

        Log.d("EngineDetector", "Checking $directory for games")

        if (File("$directory/js/rmmz_core.js").exists()) {
            return "rpgmmz"
        } else if (File("$directory/www/js/rpg_core.js").exists()
            || File("$directory/js/rpg_core.js").exists()
        ) {
            return "rpgmmv"
        } else if (File("$directory/Game.rgss3a").exists()
            || File("$directory/Data/System.rvdata2").exists()
            || File("$directory/${executable.nameWithoutExtension}.rgss3a").exists()
        ) {
            return "rpgmvxace"
        } else if (File("$directory/Game.rgss2a").exists()
            || File("$directory/Data/System.rvdata").exists()
            || File("$directory/${executable.nameWithoutExtension}.rgss2a").exists()
            ) {
            return "rpgmvx"
        } else if (EngineDetector.hasRubyMsvcrt(directory!!)) {
            return "mkxp-z"
        } else if (File("$directory/Game.rgssad").exists()
            || File("$directory/Data/System.rxdata").exists()
            || File("$directory/${executable.nameWithoutExtension}.rgssad").exists()
            ) {
            return "rpgmxp"
        } else if (File("$directory/tyrano").exists()) {
            return "tyrano"
        } else if (File("$directory/package.nw").exists()) {
            return "construct"
        } else if (File("$directory/root.pfs").exists()) {
            return "artemis"
        } else if (EngineDetector.hasXp3Files(directory)) {
            return "kirikiri2"
        } else if (EngineDetector.hasNscripterFile(directory)) {
            return "nscripter"
        } else if (executable.extension == "html") {
            val text = executable.readText()
            if (text.contains("twine-position")
                || text.contains("creator=\"Twine\"")
            ) {
                return "twine"
            }
        } else if (executable.extension == "swf") {
            return "flash"
        } else if (File("$directory/renpy").exists()
            && File("$directory/game").exists()
        ) {
            return "renpy"
        } else if (File("$directory/UnityPlayer.dll").exists()
            || File("$directory/${executable.nameWithoutExtension}_Data").exists()
        ) {
            return "unity"
        } else if (File("$directory/love.dll").exists()) {
            return "love"
        } else if (EngineDetector.hasWinFile(directory)) {
            return "gamemaker"
        } else if (EngineDetector.hasWolfFile(directory)) {
            return "wolfrpg"
        } else if (File("$directory/libpanda.dll").exists()) {
            return "panda3d"
        } else if (EngineDetector.hasRpfFile(directory)) {
            return "rage"
        } else if (EngineDetector.hasGrpFile(directory)) {
            return "buildengine"
        } else if (EngineDetector.hasPckFile(directory)) {
            return "godot"
        } else if (File("$directory/gdx.dll").exists()
            || File("$directory/gdx64.dll").exists()
        ) {
            return "libgdx"
        } else if (File("$directory/live.dll").exists()) {
            return "livemaker"
        } else if (File("$directory/resources/app.asar").exists()
            || File("$directory/resources/app").exists()
        ) {
            return "electron"
        } else if (File("$directory/www").exists()) {
            return "html"
        } else {
            // An empty string means no known engine matched.
            return ""
        }
        // An HTML executable that is not a Twine story is treated as a plain HTML game
        return "html"
    }

    /**
     * Suspending wrapper that runs the detection's file probes and reads on the IO dispatcher.
     */
    suspend fun findGameTypeAsync(gfolder: File, file: File) =
        withContext(Dispatchers.IO) { return@withContext detectGameType(gfolder, file) }

        /**
         * Free heap counts memory never yet allocated, up to maxMemory, plus free space inside the
         * current heap. For example, max 256 MiB, total 200 MiB and free 4 MiB give 60 MiB usable,
         * so nothing happens. With total 252 MiB and free 2 MiB, usable is 6 MiB, which is at or
         * below the 8 MiB threshold (8 shl 20), so a GC runs. The recursion stops as soon as a
         * pass frees nothing more.
         */
        fun collectGarbageUntilFree() {
            val runtime = Runtime.getRuntime()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            val usableMemory = runtime.maxMemory() - (totalMemory - freeMemory)

        // 当剩余内存低于预设阈值时执行GC
            if (8 shl 20 >= usableMemory) {
                runtime.gc()
                Thread.sleep(50) // 给GC线程执行时间

            // 仅在GC回收了内存时递归调用，继续清理
                if (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) > usableMemory)
                    collectGarbageUntilFree()
            }
        }

    /**
     * Picks a parser from the file name's ending: ini, json, rpy or tjs. Any other name, or a
     * missing file, returns null. Read or parse errors are logged and also return null.
     */
    fun readGameTitle(file: File): String? {
        var line: String?
        val handler = CoroutineExceptionHandler { _, _ -> }

        if (file.exists() && file.name.endsWith("ini")) {
            FileInputStream(file).use { fis ->
                return try {
                    val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))
                    line = reader.readLine()
                    while (line != null) {
                        if (line!!.contains("=")) {
                            val key = line!!.split("=")
                            // Only the text between the first and second '=' is returned, so
                            // "Title=A=B" gives "A". A "Title" key with nothing after it returns
                            // an empty string.
                            if (key[0] == "Title") {
                                return key[1]
                            }
                        }
                        line = reader.readLine()
                    }
                    null
                } catch (e: Exception) {
                    val ex = "RGA : " + Log.getStackTraceString(e)
                    val c = AlriRa.applicationContext!!
                    Log.d("AlriRa", ex)
                    CoroutineScope(Dispatchers.IO).launch(handler) { LogUtils.logMessage(ex) }
                    return null
                }
            }
        } else if (file.exists() && file.name.endsWith("json")) {
            try {
                // getString throws when gameTitle is missing, so that case ends in the catch and
                // returns null.
                val jobj = JSONObject(file.readText())
                return jobj.getString("gameTitle")
            } catch (e: Exception) {
                val ex = "RGA : " + Log.getStackTraceString(e)
                val c = AlriRa.applicationContext!!
                Log.d("AlriRa", ex)
                CoroutineScope(Dispatchers.IO).launch(handler) { LogUtils.logMessage(ex) }
                return null
            }
        } else if (file.exists() && file.name.endsWith("rpy")) {
            FileInputStream(file).use { fis ->
                return try {
                    val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))
                    line = reader.readLine()
                    while (line != null) {
                        if (line!!.contains("config.name")) {
                            // For the line define config.name = _("My Game"), the text after the
                            // first '=' is ' _("My Game")', and stripping underscores, parentheses
                            // and quotes leaves " My Game". The leading space is kept, and any
                            // underscores inside the title are removed too.
                            return line!!.split("=")[1]
                                .replace("_", "")
                                .replace("(", "")
                                .replace(")", "")
                                .replace("\"", "")
                        }
                        line = reader.readLine()
                    }
                    null
                } catch (e: Exception) {
                    val ex = "RGA : " + Log.getStackTraceString(e)
                    val c = AlriRa.applicationContext!!
                    Log.d("AlriRa", ex)
                    CoroutineScope(Dispatchers.IO).launch(handler) { LogUtils.logMessage(ex) }
                    null
                }
            }
        } else if (file.exists() && file.name.endsWith("tjs")) {
            FileInputStream(file).use { fis ->
                return try {
                    val reader = BufferedReader(InputStreamReader(fis, "UTF-8"))
                    line = reader.readLine()
                    while (line != null) {
                        if (line!!.contains("System.title")) {
                            // Works like the Ren'Py case and also removes semicolons, so
                            // System.title = "Foo"; gives " Foo".
                            return line!!.split("=")[1]
                                .replace("_", "")
                                .replace("(", "")
                                .replace(")", "")
                                .replace("\"", "")
                                .replace(";", "")
                        }
                        line = reader.readLine()
                    }
                    null
                } catch (e: Exception) {
                    val ex = "RGA : " + Log.getStackTraceString(e)
                    val c = AlriRa.applicationContext!!
                    Log.d("AlriRa", ex)
                    CoroutineScope(Dispatchers.IO).launch(handler) { LogUtils.logMessage(ex) }
                    null
                }
            }
        }
    return null
    }

/**
 * Runs the engine detection again, then searches in a fixed order for each engine: known icon
 * paths first, then the top folder, then title or picture folders, and finally a top-down walk
 * that skips system graphics. The first file whose extension is in the list is returned. Engines
 * without a case get null, and any exception also gives null.
 */
fun findGameIcon(execFile: File): File? {
    try {
        val dir = execFile.parentFile!!.absolutePath
        val gameType = detectGameType(File(dir), execFile)
        // The extension check is case-sensitive, so a file ending in .PNG is not matched.
        val ICON_EXTENSIONS = listOf("jpg", "jpeg", "png", "webp", "ico")

        when (gameType) {
            "rpgmmz" -> {
                var icon = File("$dir/icon/icon.png")
                if (icon.exists()) {
                    return icon
                }
                File(dir).listFiles()?.forEach {
                    if (ICON_EXTENSIONS.contains(it.extension)) {
                        return it
                    }
                }
                if (File("$dir/www/img/pictures").exists()) {
                    File("$dir/www/img/pictures").listFiles()?.forEach {
                        if (ICON_EXTENSIONS.contains(it.extension)) {
                            return it
                        }
                    }
                }
                // walkTopDown visits the whole tree, folders included, and stops at the first
                // match through the non-local return.
                File(dir).walkTopDown().forEach {
                    if (it.isNonSystemAsset && ICON_EXTENSIONS.contains(it.extension)) {
                        return it
                    }
                }

                return null
            }

            "rpgmmv" -> {
                var icon = File("$dir/www/icon/icon.png")
                if (icon.exists()) {
                    return icon
                }
                File(dir).listFiles()?.forEach {
                    if (ICON_EXTENSIONS.contains(it.extension)) {
                        return it
                    }
                }
                if (File("$dir/www/img/pictures").exists()) {
                    File("$dir/www/img/pictures").listFiles()?.forEach {
                        if (ICON_EXTENSIONS.contains(it.extension)) {
                            return it
                        }
                    }
                }
                File(dir).walkTopDown().forEach {
                    if (it.isNonSystemAsset && ICON_EXTENSIONS.contains(it.extension)) {
                        return it
                    }
                }

                return null
            }

            "renpy" -> {
                // The files are checked in this order: Android foreground icon, game/icon.png,
                // icon.ico, then gui/window_icon.png, whatever the order of the declarations
                // above.
                var icon = File("$dir/game/gui/window_icon.png")
                var icon2 = File("$dir/game/icon.png")
                var icon3 = File("$dir/game/android-icon_foreground.png")
                var icon4 = File("$dir/icon.ico")
                if (icon3.exists()) {
                    return icon3
                }
                if (icon2.exists()) {
                    return icon2
                }
                if (icon4.exists()) {
                    return icon4
                }
                if (icon.exists()) {
                    return icon
                }
                File(dir).walkTopDown().forEach {
                    if (it.isNonSystemAsset && ICON_EXTENSIONS.contains(it.extension)) {
                        return it
                    }
                }
                return null
            }

            "rpgmvxace", "mkxp-z", "rpgmvx", "rpgmxp" -> {


                File(dir).listFiles()?.forEach {
                    if (ICON_EXTENSIONS.contains(it.extension)) {
                        return it
                    }
                }
                val rtp1 = File("$dir/Graphics/Titles")
                val rtp2 = File("$dir/Graphics/Titles1")
                if (rtp1.exists()) {
                    rtp1.listFiles()?.forEach {
                        if (ICON_EXTENSIONS.contains(it.extension)) {
                            return it
                        }
                    }
                }
                if (rtp2.exists()) {
                    rtp2.listFiles()?.forEach {
                        if (ICON_EXTENSIONS.contains(it.extension)) {
                            return it
                        }
                    }
                }
                File(dir).walkTopDown().forEach {
                    if (it.isNonSystemAsset && ICON_EXTENSIONS.contains(it.extension)) {
                        return it
                    }
                }

                return null
            }

            "html", "tyrano" -> {


                // For HTML and Tyrano only the top folder is searched. Without a match, control
                // falls through to the null at the end.
                File(dir).listFiles()?.forEach {
                    if (ICON_EXTENSIONS.contains(it.extension)) {
                        return it
                    }
                }
            }

            else -> return null
        }

        return null

    } catch (e: Exception) {
        return null
    }
}

    /**
     * Fixed types for web assets that the platform map may lack or name differently; all other
     * extensions go to MimeTypeMap, which can return null. The extension comparison is
     * case-sensitive.
     */
    fun getMimeType(file: File): String? {
        val extension = file.extension
        return when (extension) {
            "js" -> "text/javascript"
            "woff" -> "application/font-woff"
            "woff2" -> "application/font-woff2"
            "ttf" -> "font/truetype"
            "eot" -> "application/vnd.ms-fontobject"
            "svg" -> "image/svg+xml"
            "wasm" -> "application/wasm"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
    }

    /**
     * `or` is a non-short-circuit Boolean or. On API 30 and above the result is true for any path,
     * while on older versions "/storage/emulated/0/Games" is true and "/data/data/x" is false.
     */
    fun isExternalStoragePath(path: String): Boolean {
        // Check if the given path is under the external storage directory or Android version is R or higher
        return path.startsWith(Environment.getExternalStorageDirectory().absolutePath) or (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    }

    /** Whether the app may write into the file or folder at path (the players keep their saves and logs there). */
    fun isWritable(path: String): Boolean = File(path).canWrite()

    /** Makes the folder at path when it is missing (the Tyrano player prepares the game's folder before it starts). */
    fun prepareFolder(path: String) {
        File(path).mkdirs()
    }

    /**
     * Measures the internal data partition, not external storage. With 1000 free blocks of 4096
     * bytes, 4,096,000 bytes are available. A request of exactly that size returns false, because
     * the comparison is strict.
     */
    fun hasEnoughFreeSpace(size: Long): Boolean {
        // Get the file system statistics object for the data directory
        val stat = StatFs(Environment.getDataDirectory().absolutePath)

        // Compute the available space
        val availableSpace = stat.availableBlocksLong * stat.blockSizeLong

        return availableSpace > size
    }

    /**
     * Substring test on the lowercased absolute path, so a folder name only containing a word,
     * such as "mysystem", is also treated as a system folder. The result is the negation of the
     * match.
     */
    val File.isNonSystemAsset: Boolean
        get() {
            // Check that the path lies outside folders holding sprites, tiles and other game system graphics.
            return if ("gui" in this.absolutePath.lowercase(Locale.getDefault())
                || "animations" in this.absolutePath.lowercase(Locale.getDefault())
                || "characters" in this.absolutePath.lowercase(Locale.getDefault())
                || "faces" in this.absolutePath.lowercase(Locale.getDefault())
                || "parallaxes" in this.absolutePath.lowercase(Locale.getDefault())
                || "battlebacks1" in this.absolutePath.lowercase(Locale.getDefault())
                || "battlebacks2" in this.absolutePath.lowercase(Locale.getDefault())
                || "sv_actors" in this.absolutePath.lowercase(Locale.getDefault())
                || "sv_enemies" in this.absolutePath.lowercase(Locale.getDefault())
                || "system" in this.absolutePath.lowercase(Locale.getDefault())
                || "tilesets" in this.absolutePath.lowercase(Locale.getDefault())
                || "fogs" in this.absolutePath.lowercase(Locale.getDefault())
            ) {
                false
            } else {
                true
            }
        }

        /**
         * Builds a lowercased key without the extension and without the listed punctuation. For
         * example, /g/Foo (1)!.png becomes "/g/foo 1". Spaces, dots and slashes are kept. The
         * extension is cut only when its case matches the lowercased path, because extension keeps
         * its original case.
         */
        fun File.toSearchKey(): String {
            return absolutePath.lowercase()
                .substringBeforeLast(".${extension}")
                .replace("$", "")
                .replace("%", "")
                .replace("&", "")
                .replace("+", "")
                .replace("^", "")
                .replace("\"", "")
                .replace("'", "")
                .replace("#", "")
                .replace("-", "")
                .replace("!", "")
                .replace("{", "")
                .replace("}", "")
                .replace("[", "")
                .replace("]", "")
                .replace("(", "")
                .replace(")", "")
                .replace("?", "")
    }

    /**
     * Wraps the folder in a FileProvider content URI, which throws IllegalArgumentException if the
     * path is outside the provider's configured roots. The intent grants read and write access to
     * whichever app handles it.
     */
    fun openFolder(context: Context, path: String) {
        val authority = "cyou.alrira.alrira.provider"
        val folderUri = File(path + File.separator).let {
            FileProvider.getUriForFile(context, authority, it)
        }

        Intent(Intent.ACTION_VIEW).apply {
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, folderUri)
            putExtra("org.openintents.extra.ABSOLUTE_PATH", folderUri)
            setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
            setDataAndType(folderUri, "resource/folder")
            val packageManager = context.packageManager
            // If no activity accepts the "resource/folder" type, the intent switches to the
            // document-directory type. startActivity is still called even when nothing handles
            // that type either.
            val list = packageManager.queryIntentActivities(this, 0)
            if (list.size <= 0) {
                setDataAndType(folderUri, "vnd.android.document/directory")
            }
        }.let {
            context.startActivity(it)
        }


    }

    /**
     * Copies the stream to destination in 8 KiB chunks on the IO dispatcher, overwriting any
     * existing file. The input stream is not closed here, so closing it is up to the caller.
     * Errors are logged and not thrown, so a partly written file can be left behind.
     */
    suspend fun writeIsToFileAsync(inputStream: InputStream, destination: File) {
        withContext(Dispatchers.IO) {
            try {
                val buffer = ByteArray(8192)
                // The first chunk is read before the output file is opened. A read of -1, meaning
                // end of stream, ends the loop, and an empty input leaves an empty file.
                var bytesRead = inputStream.read(buffer)
                FileOutputStream(destination).use { fileOutputStream ->
                    while (bytesRead != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead)
                        bytesRead = inputStream.read(buffer)
                    }
                }
            } catch (e: Exception) {
                val ex = "FileUtils : " + Log.getStackTraceString(e)
                val c = AlriRa.applicationContext!!
                val handler = CoroutineExceptionHandler { _, _ -> }
                Log.d("AlriRa", ex)
                CoroutineScope(Dispatchers.IO).launch(handler){LogUtils.logMessage(ex)}
            }
        }
    }

    /**
     * Creates the output folder when it is missing, then hands both absolute paths to the native
     * CAB extractor.
     */
    fun extractCab(archive: File, folder: File) {
        if (!folder.exists()) folder.mkdirs()

        extractCAB(archive.absolutePath, folder.absolutePath)
    }

    /**
     * Suspending wrapper that runs the blocking CAB extraction on the IO dispatcher.
     */
    suspend fun extractCABAsync(archive: File, folder: File) =
        withContext(Dispatchers.IO) { extractCab(archive, folder) }

    /**
     * These functions are implemented in native code through JNI. Calling one before its library
     * is loaded throws UnsatisfiedLinkError.
     */
    private external fun extractRGSSA(archivePath: String, outputPath: String): Boolean
    external fun extractProjector(archivePath: String, outputPath: String): Boolean
    external fun extractCAB(archivePath: String, outputPath: String): Int
    external fun PEGetSectionAddress(peFile: String, section: String): Long
    external fun extractAsar(archivePath: String, outputPath: String): Boolean
    external fun extractZip(archivePath: String, outputPath: String): Boolean
}
