/*
 * Gives a game running in an Android WebView a bridge of @JavascriptInterface methods for saves,
 * file-system calls, module and script lookup, YAML/JSON conversion, HTTP requests, AES
 * decryption, clipboard, orientation and downloads. Most path arguments go through stripBasePath
 * and then normalizeSegments, and are then tried against a fixed order of roots: execDir, the same
 * path with /www/ removed, sdGameDir, gameDataDir and finally the APK's html assets. The
 * useExecDir flag is set once in init and decides whether writes land under execDir or sdGameDir.
 * Binary data crosses the bridge as Buffer-style JSON, converted by the companion helpers. Several
 * methods accept a raw absolute path only when insideGameDirs places it in one of the game's
 * folders.
 */
package cyou.alrira.alrira.html

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.fasterxml.jackson.databind.MappingIterator
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLParser

import config.HtmlSettings

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LogUtils.logMessage

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import net.lingala.zip4j.ZipFile

import org.json.JSONArray
import org.json.JSONObject

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds one game's folders and settings for the bridge. execDir must be non-null: the
 * defaultSaveDir initializer dereferences it with !!, so construction fails otherwise, and most
 * methods do the same. activity supplies assets, dialogs and system services, and the orientation
 * calls cast it to HTMLActivity.
 */
class NwjsApi(val activity: Activity, val execDir: File?,val game: Game, private  val settings: HtmlSettings?) {

    private val FILE_SEPARATOR: String = File.separator

    /**
     * Shared-storage folder for this game: the external storage root plus /AlriRa/games/ and
     * game.id. It is the write target when useExecDir is false, and it is a fallback read root.
     */
    private val sdGameDir = File(File(Environment.getExternalStorageDirectory().absolutePath).absolutePath + "/AlriRa/games/" + game.id)

    /**
     * Per-game folder under the app's external files directory; AlriRa.externalFilesDir must be
     * set before construction. getFile, isDir, isFile and readFileSync read it as a fallback, and
     * getSize, readdirSync and existsSync do so when useExecDir is false.
     */
    private val gameDataDir = File(File(AlriRa.externalFilesDir!!.absolutePath + FILE_SEPARATOR + game.id).absolutePath)

    /**
     * Chosen once in init. True sends saves, writeFileSync, appendFileSync, mkdirSync and
     * unlinkSync to execDir; false sends them to sdGameDir.
     */
    private var useExecDir: Boolean = true

    private val defaultSaveDir = File(execDir!!.absolutePath + FILE_SEPARATOR + "save")

    init {
        try {
            // Writes go to execDir when it is writable, or whenever the API level is 30 or above.
            // `or` is the non-short-circuit Boolean operator, so isWritable runs in both cases.
            useExecDir = FileUtils.isWritable(execDir!!.absolutePath) or (Build.VERSION.SDK_INT >= 30)
        } catch (e: Exception) {
            // Any exception from the check makes sdGameDir the write target.
            useExecDir = false
        }
    }

    @JavascriptInterface
    fun saveFile(key: String?, data: String?) {
        // A null or blank key does nothing; a null data writes an empty file.
        if (!key.isNullOrBlank()) {
            try {
                // Saves live in a save subfolder of execDir or sdGameDir, depending on useExecDir.
                var saveDir = File(
                    normalizeSegments(
                        (if (useExecDir) execDir else sdGameDir)!!.absolutePath
                    ) + FILE_SEPARATOR + "save"
                )
                // If the file doesn't exist already
                if (!saveDir.exists()) {
                    // Attempt to make it if it does somehow not exist
                    saveDir.mkdirs()
                }
                // normalizeSegments drops a leading .. segment, so the key stays under save:
                // "../x.rpgsave" becomes "/x.rpgsave". Only save itself is created above, so a key
                // naming a subfolder that does not yet exist fails when the writer opens, and that
                // failure is logged.
                val outputFile = File(saveDir.absolutePath + FILE_SEPARATOR + normalizeSegments(key))
                // Written as UTF-8 through a 2048-char buffer; an existing file of that name is
                // overwritten.
                outputFile.bufferedWriter(Charsets.UTF_8, 2048).use { out -> out.write(data ?: "") }
            } catch (e: IOException) {
                logMessage("NWJSApi : Cant write save " + e.message)
            }
        }
    }

    @JavascriptInterface
    fun getFile(name: String): String{
        try {

            // Looks first where saveFile writes.
            var f1 = File(
                normalizeSegments(
                    (if (useExecDir) execDir else sdGameDir)!!.absolutePath
                ) + FILE_SEPARATOR + "save" + FILE_SEPARATOR + normalizeSegments(name)
            )
            // Then falls back to gameDataDir/save. A name found in neither place returns an empty
            // string, and so does a read failure.
            if (!f1.exists()) {
                val f2 = File(normalizeSegments((gameDataDir).absolutePath) + FILE_SEPARATOR + "save" + FILE_SEPARATOR + normalizeSegments(name))
                if (!f2.exists()) return ""
                f1 = f2
            }
            return BufferedReader(
                InputStreamReader(
                    FileInputStream(f1),
                    "UTF-8"
                ), 2048
            ).use { bf ->
                bf.readText()
            }
        } catch (e: IOException) {
            logMessage("NWJSApi : Cant read save " + e.message)
        }
        return ""
    }

    @JavascriptInterface
    fun isFileExists(name: String): Boolean{
        var f1 = File(
            normalizeSegments(
                (if (useExecDir) execDir else sdGameDir)!!.absolutePath
            ) + FILE_SEPARATOR + "save" + FILE_SEPARATOR + normalizeSegments(name)
        )
        var f2 = File(normalizeSegments((gameDataDir).absolutePath) + FILE_SEPARATOR + "save" + FILE_SEPARATOR + normalizeSegments(name))

        // True if either place that getFile reads holds the name.
        return f1.exists() || f2.exists()
    }

    @JavascriptInterface
    fun setStorage(key: String, data: String) {
        // Alias of saveFile, so storage keys and save names share one folder.
        saveFile(key, data)
    }

    @JavascriptInterface
    fun getStorage(key: String): String {
        // Alias of getFile; a missing key gives an empty string.
        return getFile(key)
    }

    @JavascriptInterface
    fun removeFile(name: String) {

        var f1 = File(
            normalizeSegments(
                (if (useExecDir) execDir else sdGameDir)!!.absolutePath
            ) + FILE_SEPARATOR + "save" + FILE_SEPARATOR + normalizeSegments(name)
        )
        // Deletes the name from both places getFile reads, so a copy in gameDataDir cannot come
        // back after removal.
        if (f1.exists()) f1.delete()
        val f2 = File(normalizeSegments((gameDataDir).absolutePath) + FILE_SEPARATOR + "save" + FILE_SEPARATOR + normalizeSegments(name))
        if (f2.exists()) f2.delete()
    }

    @JavascriptInterface
    fun isDir(path: String): Boolean {
        // Candidates are tried in order, and the first one that exists decides the answer.
        var processedPath = normalizeSegments(stripBasePath(path))
        try{

            var f1 = File(
                (execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            )
            if (f1.exists())
            {
                return f1.isDirectory
            }
            // Second try: the same path with every /www/ replaced by /, e.g. /g/www/img/a.png
            // becomes /g/img/a.png.
            f1 = File(f1.absolutePath.replace("/www/", "/"))
            if (f1.exists())
            {
                return f1.isDirectory
            }
            // Third try: the argument itself taken as an absolute path after normalization.
            f1 = File(normalizeSegments(path))
            if (f1.exists())
            {
                return f1.isDirectory
            }
            f1 = File(
                sdGameDir.absolutePath + FILE_SEPARATOR + processedPath
            )
            if (f1.exists())
            {
                return f1.isDirectory
            }
            // Last try is gameDataDir. isDirectory is false for a path that does not exist, so a
            // path missing everywhere yields false.
            f1 = File(gameDataDir.absolutePath + FILE_SEPARATOR + processedPath)
            return f1.isDirectory
        } catch (ex: IOException) {
            logMessage("readFileSync is failed = " + Log.getStackTraceString(ex))
        }
        return false
    }

    @JavascriptInterface
    fun isFile(path: String): Boolean {
        // Same lookup order as isDir, but it answers with isFile.
        var processedPath = normalizeSegments(stripBasePath(path))
        try{

            var f1 = File(
                (execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            )
            if (f1.exists())
            {
                return f1.isFile
            }
            f1 = File(f1.absolutePath.replace("/www/", "/"))
            if (f1.exists())
            {
                return f1.isFile
            }
            f1 = File(normalizeSegments(path))
            if (f1.exists())
            {
                return f1.isFile
            }
            f1 = File(
                sdGameDir.absolutePath + FILE_SEPARATOR + processedPath
            )
            if (f1.exists())
            {
                return f1.isFile
            }
            f1 = File(gameDataDir.absolutePath + FILE_SEPARATOR + processedPath)
            // isFile is false for a missing path, so a path found nowhere yields false.
            return f1.isFile
        } catch (ex: IOException) {
            logMessage("readFileSync is failed = " + Log.getStackTraceString(ex))
        }
        return false
    }

    /**
     * Keyed by the shader source text alone; only transpileToGLSL3 fills and reads it.
     */
    private val transpileCache = mutableMapOf<String, String>()

    private val fileCache = LinkedHashMap<String, String>()

    /** Takes the node_modules scripts that the player's path cache found. */
    fun updateCache(cache: Map<String, String>) {
        fileCache.putAll(cache)
    }

    private val formatPairs = mapOf(
        "yaml" to "PLUTO",
        "PLUTO" to "yaml",
        "json" to "KEL",
        "KEL" to "json",
    )

    /**
     * Makes a path relative to execDir by deleting execDir's absolute path wherever it occurs:
     * with execDir /g/e, "/g/e/data/Map001.json" becomes "/data/Map001.json". Otherwise it deletes
     * execDir's path with every /www/ removed, and a path matching neither comes back unchanged.
     * Callers normalize the result.
     */
    private fun stripBasePath(path: String): String {
        var processedPath = path
        if(processedPath.contains(execDir!!.absolutePath)) {
            return processedPath.replace(execDir.absolutePath, "")
        }
        if(processedPath.contains(execDir.absolutePath.replace("/www/", ""))) {
            processedPath = processedPath.replace(execDir.absolutePath.replace("/www/", ""), "")
        }
        return processedPath
    }

    @JavascriptInterface
    fun transpileToGLSL3(shader: String, isFragment: Boolean): String {
        // Source that already declares a #version is returned as is and is not cached.
        if(shader.startsWith("#version")) {
            return shader
        }
        // Return cached source instead of re-running the transpiler on the same input.
        transpileCache[shader]?.let { return it }

        // Converts GLSL ES 1.00-style source to 3.00 by plain text replacement, so every
        // occurrence of attribute or varying is rewritten, even inside identifiers or comments. In
        // a fragment shader both become in, texture2D and texture3D become texture, the whole word
        // sample becomes mSample, and gl_FragColor becomes mFragColor. "#version 300 es" is then
        // put in front.
        val result = if (isFragment) {
            val updated = shader
                .replace("attribute", "in")
                .replace("varying", "in")
                .replace(Regex("texture(2D|3D)"), "texture")
                .replace(Regex("\\bsample\\b"), "mSample")
                .replace("gl_FragColor", "mFragColor")
                .let { "#version 300 es\n$it" }

            // Declare the fragment output right after the float precision statement.
            val precision = Regex("""precision\s+(high|medium|low)p\s+float;\s*""").find(updated)?.value
            // Example: "precision mediump float;\n" is found, and "out vec4 mFragColor;" is added
            // after it, declaring the output that the renamed gl_FragColor writes to. Source
            // without a float precision statement is returned without that declaration.
            if(precision != null) {
                updated.replace(precision, "$precision\nout vec4 mFragColor;\n")
            } else {
                updated
            }
        } else {
            // Vertex shaders map attribute to in and varying to out, matching the in on the
            // fragment side.
            shader
                .replace("attribute", "in")
                .replace("varying", "out")
                .replace(Regex("texture(2D|3D)"), "texture")
                .replace(Regex("\\bsample\\b"), "mSample")
                .let { "#version 300 es\n" + it }
        }

        // Stored under the original source, so a later identical call returns this string without
        // converting again.
        transpileCache[shader] = result
        return result
    }
    @JavascriptInterface
    fun isWebGL() = settings?.webgl ?: false

    // Defaults to true when no settings are given
    @JavascriptInterface
    fun shouldDownscaleBitmaps() = settings?.downscaleBitmaps ?: true

    @JavascriptInterface
    fun isTranspileEnabled() = settings?.transpileEnabled ?: false && "rpgmmv" == game.type

    @JavascriptInterface
    fun execDir(): String {
        // Absolute path of execDir for the script side; throws if execDir is null.
        return execDir!!.absolutePath
    }

    @JavascriptInterface
    fun postJSON(urlStr: String, data: String): String? {
        // Synchronous POST with a JSON body, sent through AlriRa.defaultHandlerHolder on the
        // calling thread, which blocks until the response arrives. A non-2xx status returns an
        // empty string, and an IOException from execute propagates to the caller.
        val requestBuilder = Request.Builder()
        requestBuilder.url(urlStr)
        requestBuilder.method("POST", data.toRequestBody("application/json; charset=utf-8".toMediaType()))
        val request = requestBuilder.build()
        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return ""
            }
            return response.body!!.string()
        }
    }


    @JavascriptInterface
    fun get(url: String): String? {
        // Synchronous GET with the same client and the same rules: the body text on success, an
        // empty string on a non-2xx status.
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        val request = requestBuilder.build()
        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return ""
            }
            return response.body!!.string()
        }
    }



    @JavascriptInterface
    fun audio(json_str: String) {
    }

    companion object {
        /**
         * A package directory is a directory that holds package.json; a plain file never counts as
         * one.
         */
        private fun isPackageDir(dir: File): Boolean {
            if (dir.isFile) {
                return false
            }
            val packageFile = File("${dir.absolutePath}/package.json")
            return packageFile.exists()
        }

        /**
         * Drops the last slash-separated segment: "lib/sub/a.js" gives "lib/sub", and a path with
         * no slash gives an empty string.
         */
        private fun parentDirOf(path: String): String {
            val parts = path.split("/").toMutableList()
            parts.removeAt(parts.size - 1)
            return parts.joinToString("/")
        }

        /**
         * Splits on forward and back slashes, drops empty and "." segments and resolves
         * ".." segments. Purely textual, no filesystem resolution.
         */
        private fun normalizeSegments(path: String): String {
            // Splits on both separators: "a\b/./c/../d" resolves to "/a/b/d". A .. with nothing to
            // pop is dropped, so "../../x" gives "/x". The result starts with "/" unless it is
            // empty, never ends with one, and both "" and "/" give "".
            val segments = path.split("/", "\\").toMutableList()
            val resolved = mutableListOf<String>()

            for (segment in segments) {
                when {
                    segment.isBlank() || segment == "." -> continue
                    segment == ".." -> {
                        if (resolved.isNotEmpty()) resolved.removeLast()
                    }
                    else -> resolved.add(segment)
                }
            }
            // Each segment is prefixed with a slash, which is why asset lookups remove the leading
            // "/" afterwards.
            var normalized = ""
            for (segment in resolved) {
                normalized += ("/" + segment)
            }
            return normalized
        }

        private fun bufferDataToBytes(data: String): ByteArray {
            // Expects an object whose data field is an array of integers, as bytesToBufferJson
            // writes; a missing or non-array data throws JSONException. Each number is narrowed
            // with toByte, so 255 becomes the byte -1 and 256 becomes 0.
            val jsonObject = JSONObject(data)
            val dataToConvert = jsonObject.getJSONArray("data")

            val bytes = mutableListOf<Byte>()
            for (i in 0 until dataToConvert.length()) {
                bytes.add(dataToConvert.getInt(i).toByte())
            }

            return bytes.toByteArray()
        }

        private fun bytesToBufferJson(bytes: ByteArray): String {
            // The inverse of bufferDataToBytes: an object with type "Buffer" and a data array.
            // Each byte goes through toUByte, so it is taken as 0 to 255 rather than -128 to 127.
            val jsonObject = JSONObject()
            jsonObject.put("type", "Buffer")

            val dataArray = JSONArray()
            for (byte in bytes) {
                dataArray.put(byte.toUByte())
            }

            jsonObject.put("data", dataArray)
            return jsonObject.toString()
        }
        private fun isBufferJson(json: String): Boolean {
            // True only for a JSON object whose type field equals "buffer", ignoring case.
            // Anything that is not a JSON object, such as plain YAML or a JSON array, gives false
            // through the swallowed exception.
            try {
                val jsonObject = JSONObject(json)

                if (jsonObject.has("type") && jsonObject.getString("type").lowercase() == "buffer") {
                    return true
                }

            } catch (_: Exception) {

            }

            return false
        }
    }

    /**
     * Returns the directory of the file / package / var, or null if none is found.
     */
    @JavascriptInterface
    fun getDistFolder(folder: String?, module: String): String? {
        // The four roots are tried in this order, and the first that yields a location wins.
        val searchDirs = mutableListOf<String>(
            "${execDir?.absolutePath}/${folder}",
            "${execDir?.absolutePath}/www/${folder}",
            "${execDir?.absolutePath}/node_modules/${folder}",
            "${execDir?.absolutePath}/www/node_modules/${folder}"
        )
        for(item in searchDirs) {
            var toDist: String? = null;
            var filePackage = File("${item}/${module}")
            var fileJS = File("${item}/${module}.js")
            var fileJSON = File("${item}/${module}.json")

            // The checks run json, then js, then the bare module, so when several exist the later
            // one overwrites: a module entry beats module.js, which beats module.json.
            if(fileJSON.exists()) {
                toDist = normalizeSegments(fileJSON.parentFile.absolutePath)
            }
            if(fileJS.exists()) {
                toDist = normalizeSegments(fileJS.parentFile.absolutePath)
            }
            if(filePackage.exists()) {
                if(filePackage.isFile) {
                    // A module that is a file resolves to its folder; a module that is a folder
                    // resolves to itself.
                    toDist = normalizeSegments(filePackage.parentFile.absolutePath)
                } else {
                    toDist = normalizeSegments(filePackage.absolutePath)
                }
            }

            if(!toDist.isNullOrBlank()) {
                // Strips the module's segments from the end, last segment first. Example: module
                // lib found as the folder /g/e/node_modules/lib gives "/g/e/node_modules/" once
                // "lib" is removed. A suffix that does not match leaves the string unchanged.
                var toDistString = mutableListOf<String>()
                toDistString.addAll(module.split("/"))

                while (toDistString.size > 0) {
                    toDist = toDist?.removeSuffix(toDistString.removeAt(toDistString.size - 1))
                }
            }

            if(!toDist.isNullOrBlank()) {
                // The result is made relative to execDir or sdGameDir when it lies under one of
                // them: with execDir /g/e, the example above gives "node_modules/".
                return toDist.removePrefix("${execDir?.absolutePath}/").removePrefix("${sdGameDir.absolutePath}/")
            }

            // Fallback when no direct match was found: looks for a package folder or a .js file in
            // this root or its parent, then for an index.js in either.
            var currentDir = File(item)

            if(currentDir.exists()) {
                if(File("${currentDir.absolutePath}/${module}").exists() && isPackageDir(File("${currentDir.absolutePath}/${module}"))) {
                    toDist = "${currentDir.absolutePath}/${module}"
                        .removePrefix("${execDir?.absolutePath}/").removePrefix("${sdGameDir.absolutePath}/")
                } else if(File("${currentDir.absolutePath}/${module}.js").exists()) {
                    toDist = File("${currentDir.absolutePath}/${module}.js").parentFile.absolutePath
                        .removePrefix("${execDir?.absolutePath}/").removePrefix("${sdGameDir.absolutePath}/")
                } else if(File("${currentDir.parentFile.absolutePath}/${module}").exists() && isPackageDir(File("${currentDir.parentFile.absolutePath}/${module}"))) {
                    toDist = "${currentDir.parentFile.absolutePath}/${module}"
                        .removePrefix("${execDir?.absolutePath}/").removePrefix("${sdGameDir.absolutePath}/")
                } else if(File("${currentDir.parentFile.absolutePath}/${module}.js").exists()) {
                    toDist = File("${currentDir.parentFile.absolutePath}/${module}.js").parentFile.absolutePath
                        .removePrefix("${execDir?.absolutePath}/").removePrefix("${sdGameDir.absolutePath}/")
                } else if(File("${currentDir.absolutePath}/index.js").exists()) {
                    toDist = currentDir.absolutePath
                        .removePrefix("${execDir?.absolutePath}/").removePrefix("${sdGameDir.absolutePath}/")
                } else if(File("${currentDir.parentFile.absolutePath}/index.js").exists()) {
                    toDist = currentDir.parentFile.absolutePath
                        .removePrefix("${execDir?.absolutePath}/").removePrefix("${sdGameDir.absolutePath}/")
                } else {
                    toDist = null
                }
                if(toDist != null) {
                    // Shortens "<found dir>/<module>" from the end until the path exists under
                    // execDir or sdGameDir. If only one segment is left, nothing was found and the
                    // next root is tried.
                    var toDistString = "${toDist}/${module}".split("/").toMutableList()

                    while ((toDistString.size > 1) && !existsInGameDirs(
                            toDistString.joinToString("/")
                        )) {
                        toDistString.removeAt(toDistString.size - 1)
                    }

                    if(toDistString.size > 1) {
                        return toDistString.joinToString("/")
                    }
                }

            }
        }
        return null
    }

    /**
     * Resolves a require-style path inside the APK assets under html/node_modules. When module or
     * callerPath is the literal string "undefined", the matching search folder is skipped.
     */
    fun loadScriptFromAssets(path: String, module: String, callerPath: String): String? {
        // Assume that everything is already in the html folder
        val assetManager = activity.assets
        // LinkedHashSet keeps insertion order and drops duplicates, so plain html/node_modules is
        // searched first. Example: module foo and callerPath lib/a.js add html/node_modules/foo
        // and html/node_modules/lib.
        val searchDirsSet = LinkedHashSet<String>()
        searchDirsSet.add("html/node_modules")
        if (module != "undefined") {
            searchDirsSet.add("html/node_modules/$module")
        }
        if (callerPath != "undefined") {
            searchDirsSet.add("html/node_modules/${parentDirOf(callerPath)}")
        }
        val searchDirs = searchDirsSet.map { it.split("/").toMutableList() }
        for(item in searchDirs) {
            // Walks each folder upward. When fewer than two segments remain (just html) the walk
            // ends, so nothing above html/node_modules is searched.
            while (item.size >= 2) {
                val currentDir = item.joinToString("/")
                if (path.lowercase().endsWith("js") || path.lowercase().endsWith("json")) {
                    // Asset paths are relative, so the leading slash that normalizeSegments adds
                    // is removed.
                    val pathToLoad = normalizeSegments("${currentDir}/${path}").removePrefix("/")
                    val fileToLoad = File(pathToLoad)
                    try {
                        // An exact open is tried first. If it throws, the folder listing is
                        // searched for a name that matches ignoring case, e.g. Foo.JS for foo.js.
                        return assetManager.open(pathToLoad).bufferedReader().use { bf ->
                            bf.readText()
                        }
                    } catch (ignored: Exception) {
                        val listOfFiles = assetManager.list(parentDirOf(pathToLoad))
                        for (file in listOfFiles ?: emptyArray()) {
                            if (file.lowercase() == fileToLoad.name.lowercase()) {
                                return assetManager.open("${parentDirOf(pathToLoad)}/${file}").bufferedReader().use { bf ->
                                    bf.readText()
                                }
                            }
                        }
                    }
                } else {
                    // A path without .js or .json tries path.js, then path.json, each matched
                    // ignoring case in the folder listing.
                    run {
                        // try path.js
                        val pathToLoad = normalizeSegments("${currentDir}/${path}.js").removePrefix("/")
                        val fileToLoad = File(pathToLoad)
                        val listOfFiles = assetManager.list(parentDirOf(pathToLoad))
                        for (file in listOfFiles ?: emptyArray()) {
                            if (file.lowercase() == fileToLoad.name.lowercase()) {
                                return assetManager.open("${parentDirOf(pathToLoad)}/${file}").bufferedReader()
                                    .use { bf ->
                                        bf.readText()
                                    }
                            }
                        }
                    }

                    run {
                        // try path.json
                        val pathToLoad = normalizeSegments("${currentDir}/${path}.json").removePrefix("/")
                        val fileToLoad = File(pathToLoad)
                        val listOfFiles = assetManager.list(parentDirOf(pathToLoad))
                        for (file in listOfFiles ?: emptyArray()) {
                            if (file.lowercase() == fileToLoad.name.lowercase()) {
                                return assetManager.open("${parentDirOf(pathToLoad)}/${file}").bufferedReader()
                                    .use { bf ->
                                        bf.readText()
                                    }
                            }
                        }
                    }


                }
                // Moves up one folder level.
                item.removeAt(item.size - 1)
            }
        }
        // Null when no folder on any walk holds the file.
        return null
    }

    @JavascriptInterface
    fun getScriptFile(path: String, module: String, callerPath: String): String? {
        // A fixed local URL prefix is removed so that the rest is treated as a relative path.
        val processedPath = if(path.startsWith("http://127.0.0.1:4263/")) { path.removePrefix("http://127.0.0.1:4263/")} else { path }
        Log.d("getScriptFile", "path: ${path}, module: ${module}, callerPath: ${callerPath}")
        try {
            // Assets are searched first. An exception there, or a blank result, moves the search
            // on to the game folders.
            val resultScript = loadScriptFromAssets(processedPath, module, callerPath);
            if(!resultScript.isNullOrBlank()) {
                return resultScript
            }
        } catch (_: Exception) {
        }
        // The same search folders as loadScriptFromAssets, built under execDir, www, node_modules
        // and www/node_modules. The module and caller-folder variants are added when those
        // arguments are not "undefined".
        val searchDirsSet = LinkedHashSet<String>()
        searchDirsSet.add(normalizeSegments("${execDir!!.absolutePath}"))
        searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/www"))
        searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}") + "/node_modules")
        searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/www/node_modules"))
        if (module != "undefined") {
            searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/${module}"))
            searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/www/${module}"))
            searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/node_modules/${module}"))
            searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/www/node_modules/${module}"))
        }
        if (callerPath != "undefined") {
            searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/${parentDirOf(callerPath)}"))
            searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/www/${parentDirOf(callerPath)}"))
            searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/node_modules/${parentDirOf(callerPath)}"))
            searchDirsSet.add(normalizeSegments("${execDir?.absolutePath}/www/node_modules/${parentDirOf(callerPath)}"))
        }
        // Segment count of execDir, including the empty segment before the leading slash, the same
        // way normalized paths split. The walk only tries folders longer than this: with execDir
        // /g/e (3 segments), /g/e/www/node_modules is tried, then /g/e/www, and the walk stops
        // before /g/e.
        val splitLength = execDir?.absolutePath?.split("/")?.size ?: 0
        for(sdir in searchDirsSet) {
            val item = sdir.split("/").toMutableList()
            while (item.size > splitLength) {
                val currentDir = item.joinToString("/")
                // Matches the name ignoring case in the parent folder's listing, and returns only
                // a file that insideGameDirs accepts, so a path that uses .. to leave the game
                // folders is not read.
                if (processedPath.lowercase().endsWith(".js") || processedPath.lowercase().endsWith(".json")) {
                    val fileToLoad = File("${currentDir}/${processedPath}")
                    // Try direct file first
                    val listOfFiles = fileToLoad.parentFile?.listFiles() ?: emptyArray()
                    for (file in listOfFiles) {
                        if (file.name.lowercase() == fileToLoad.name.lowercase() && insideGameDirs(file)) {
                            return file.readText()
                        }
                    }
                    // Try directory as package
                    if (!File("${currentDir}/${module}/package.json").exists()) {
                        // Try index
                        val indexFile = File("${currentDir}/${module}/index.js")
                        if (indexFile.exists() && insideGameDirs(indexFile)) {
                            return indexFile.readText()
                        }
                    }
                } else {
                    // Extensionless paths try path.js, then path.json, then the module's index.js,
                    // under the same rules.
                    run {
                        // try path.js
                        val fileToLoad = File("${currentDir}/${processedPath}.js")
                        // Try direct file first
                        val listOfFiles = fileToLoad.parentFile?.listFiles() ?: emptyArray()
                        for (file in listOfFiles) {
                            if (file.name.lowercase() == fileToLoad.name.lowercase() && insideGameDirs(file)) {
                                return file.readText()
                            }
                        }
                    }
                    run {
                        // try path.json
                        val fileToLoad = File("${currentDir}/${processedPath}.json")
                        // Try direct file first
                        val listOfFiles = fileToLoad.parentFile?.listFiles() ?: emptyArray()
                        for (file in listOfFiles) {
                            if (file.name.lowercase() == fileToLoad.name.lowercase() && insideGameDirs(file)) {
                                return file.readText()
                            }
                        }
                    }
                    // Try directory as package
                    if (!File("${currentDir}/${module}/package.json").exists()) {
                        // Try index
                        val indexFile = File("${currentDir}/${module}/index.js")
                        if (indexFile.exists() && insideGameDirs(indexFile)) {
                            return indexFile.readText()
                        }
                    }
                }
                // Moves up one folder level.
                item.removeAt(item.size - 1)
            }

        }
        return null
    }

    /**
     * Canonical forms of game.folder, execDir, sdGameDir and gameDataDir, with .. and symbolic
     * links resolved. Declared lazy, so they are computed on the first insideGameDirs call rather
     * than during construction.
     */
    private val canonicalGameDirs by lazy { listOf(File(game.folder), execDir!!, sdGameDir, gameDataDir).map { it.canonicalFile } }

    /** Whether [file] lies in one of the game's folders, the only ones that a path the game names may reach. */
    private fun insideGameDirs(file: File): Boolean =
        file.canonicalFile.let { canonical -> canonicalGameDirs.any { canonical.startsWith(it) } }

    /**
     * Tests a relative path under execDir first, then under sdGameDir.
     */
    private fun existsInGameDirs(path: String): Boolean {
        for (root in listOf(execDir?.absolutePath, sdGameDir.absolutePath)) {
            if (File("$root/$path").exists()) {
                return true
            }
        }
        return false
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        // Hands the URL to whatever activity handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if none does.
        val defaultBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val intent = defaultBrowser
        activity.startActivity(intent)
    }

    @JavascriptInterface
    fun postForm(url: String, data: String): String? {
        // Reads one key=value pair per line, trimmed, split at the first =: "a=1=2" gives key a
        // and value 1=2. Lines without = are skipped. Pairs keep their order, and a repeated key
        // is sent twice.
        var formKeys = mutableListOf<String>()
        var formValues = mutableListOf<String>()
        for(string in data.split("\n")) {
            val divider = string.trim().indexOf('=')
            if (divider < 0) continue
            formKeys.add(string.trim().substring(0 until divider))
            formValues.add(string.trim().substring((divider + 1)))
        }
        // FormBody.Builder.add percent-encodes each name and value as a form field.
        val requestBody = FormBody.Builder().apply { formKeys.indices.forEach { add(formKeys[it], formValues[it]) } }.build()

        // Sent and answered like postJSON: the body text on success, an empty string on a non-2xx
        // status.
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        requestBuilder.method("POST", requestBody)
        val request = requestBuilder.build()
        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return ""
            }
            return response.body!!.string()
        }
    }
    @JavascriptInterface
    fun setClipboard(text: String) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the primary clip with plain text through ClipboardManager.text.
        cm.text = text
    }
    @JavascriptInterface
    fun getClipboard(): String {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Empty string when the clipboard holds no text.
        return cm.text?.toString() ?: ""
    }
    @JavascriptInterface
    fun loadYAML(data: String): String {
        // The literal string "undefined" is rejected with an exception.
        if(data == "undefined") {
            throw Exception("undefined")
        }

        // Buffer JSON is first decoded as UTF-8 text; any other data is parsed directly as YAML
        // text. The YAML is read into plain maps, lists and scalars and written back out as JSON,
        // e.g. "a: 1" becomes {"a":1}.
        val yamlMapper = ObjectMapper(YAMLFactory())

        val value = yamlMapper.readValue(
            if(isBufferJson(data)) {
                bufferDataToBytes(data).toString(Charsets.UTF_8)
            } else {
                data
            },
            Any::class.java
        )
        val string = ObjectMapper().writeValueAsString(value)
        Log.d("loadYAML", string)
        return string
    }

    @JavascriptInterface
    fun loadAllYAML(data: String): String {
        if(data == "undefined") {
            throw Exception("undefined")
        }

        // Reads every document of a multi-document stream: "a: 1\n---\nb: 2" gives
        // [{"a":1},{"b":2}]. A single document still comes back as a one-element array.
        val yamlFactory = YAMLFactory()

        val parser: YAMLParser = if(isBufferJson(data)) {
            yamlFactory.createParser(bufferDataToBytes(data).toString(Charsets.UTF_8))
        } else {
            yamlFactory.createParser(data)
        }
        val mappingIterator: MappingIterator<Any> = ObjectMapper().readValues(parser,
            Any::class.java)

        val results: MutableList<Any?> = ArrayList<Any?>()
        while (mappingIterator.hasNextValue()) {
            val value: Any? = mappingIterator.nextValue()
            results.add(value)
        }
        return ObjectMapper().writeValueAsString(results)
    }

    @JavascriptInterface
    fun dumpYAML(obj: String): String {
        // The opposite direction: JSON text is read into plain maps and lists, then written out as
        // YAML by the YAML factory.
        val string = ObjectMapper(YAMLFactory()).writeValueAsString(ObjectMapper().readValue(obj, Any::class.java))
        return string
    }

    @JavascriptInterface
    fun unlockOrientation() {
        (activity as HTMLActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    }
    @JavascriptInterface
    fun lockOrientation(orientation: String) {
        // Names are compared ignoring case. Primary and secondary both use the sensor variant of
        // portrait or landscape, so either way up is allowed. natural and any unknown name give
        // USER, and any gives FULL_SENSOR.
        val selectedOrientation = when (orientation.lowercase()) {
            "portrait-primary" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "portrait-secondary" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape-primary" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "landscape-secondary" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "natural" -> ActivityInfo.SCREEN_ORIENTATION_USER
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "any" ->  ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_USER
        }

        (activity as HTMLActivity).requestedOrientation = selectedOrientation
    }
    @JavascriptInterface
    fun getFramerate(): Float {
        // Refresh rate of the default display in frames per second, e.g. 60.0.
        return (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.refreshRate
    }

    @JavascriptInterface
    fun getSize(fname: String): Long {
        // Returns the length in bytes, or 0 when the file is missing, since File.length gives 0 in
        // that case.
        var processedPath = normalizeSegments(stripBasePath(fname))
        if(processedPath.endsWith("/")) {
            processedPath = processedPath.removeSuffix("/")
        }
        // With useExecDir the file is looked up under execDir only. Otherwise sdGameDir wins over
        // gameDataDir whenever the file exists there.
        var f1 = if (useExecDir) {
            File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
        } else {
            File(gameDataDir.absolutePath + FILE_SEPARATOR + processedPath)
        }
        if (!useExecDir) {
            val f2 = File(sdGameDir.absolutePath + FILE_SEPARATOR + processedPath)
            if(f2.exists()) f1 = f2
        }
        return f1.length()
    }

    @JavascriptInterface
    fun readFileSync(fname: String, encoding: String?): String? {
        // Candidate order: execDir, then the same path with /www/ removed, then the argument as an
        // absolute path if insideGameDirs accepts it, then sdGameDir, then gameDataDir. Each later
        // candidate replaces the current one only while the current one is missing.
        var processedPath = normalizeSegments(stripBasePath(fname))
        Log.d("NWJSApi", "readFileSync: $processedPath")
        var file = File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
        file.exists()
        if(!file.exists()) { file = File(file.absolutePath.replace("/www/", "/"))}
        file.exists()
        if(!file.exists() && insideGameDirs(File(normalizeSegments(fname)))) { file = File(normalizeSegments(fname)) }
        file.exists()
        if(!file.exists()) { file = File("${sdGameDir.absolutePath}/${processedPath}") }
        file.exists()
        if(!file.exists()) { file = File("${gameDataDir.absolutePath}/${processedPath}") }
        file.exists()
        return try {
            if(file.exists()) {
                // With no encoding the raw bytes come back as Buffer JSON; any non-blank encoding
                // reads UTF-8 text, whatever its value.
                if (encoding.isNullOrBlank()) {
                    val buffer = file.inputStream().buffered(2048).use { it.readBytes() }
                    return bytesToBufferJson(buffer)
                } else {
                    return file.bufferedReader(Charsets.UTF_8, 2048).use { bf ->
                        bf.readText()
                    }
                }
            } else {
                // Not on disk, so it is read from the APK assets as text. processedPath starts
                // with /, so "/data/a.json" opens html/data/a.json. Text is returned here even
                // when no encoding was given.
                val file =  activity.assets.open("html${processedPath}").bufferedReader().use { bf ->
                    bf.readText()
                }
                return file
            }
        } catch (e : Exception) {
            // Any failure, including an asset that does not exist, returns this fixed string
            // instead of throwing.
            return "\b\b\b"
        }
    }

    @JavascriptInterface
    fun existsSync(fname: String): Boolean {
        // Tries the normalized path as an absolute path first, then under execDir, then with /www/
        // removed. gameDataDir and sdGameDir are tried only when useExecDir is false.
        var processedPath = normalizeSegments(stripBasePath(fname))
        Log.d("NWJSApi", "existsSync: $processedPath")
        try {
            var file = File(processedPath)
            if(file.exists()) { return true }
            file = File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            if(file.exists()) { return true }
            file = File(file.absolutePath.replace("/www/", "/"))
            if(file.exists()) { return true }
            if (!useExecDir) {
                file = File(gameDataDir.absolutePath + FILE_SEPARATOR + processedPath)
                if(file.exists()) { return true }
                file = File(sdGameDir.absolutePath + FILE_SEPARATOR + processedPath)
                if(file.exists()) { return true }
            }
        } catch (e: Exception) {
            // An exception during the disk checks answers false without trying assets.
            logMessage("existsSync : " + Log.getStackTraceString(e))
            return false
        }
        try {
            // Falls back to the APK assets under html; if opening and closing succeed, the file
            // exists.
            activity.assets.open("html${processedPath}").close()
            return true;
        } catch (e: Exception) {  }
        return false;
    }
    @JavascriptInterface
    fun checkScriptFile(fname: String): Boolean {

        val listOfDirsSet = LinkedHashSet<String>()
        listOfDirsSet.add(normalizeSegments("${this.execDir?.absolutePath}/${fname}"))
        listOfDirsSet.add(normalizeSegments("${this.execDir?.absolutePath}/www/${fname}"))
        listOfDirsSet.add(normalizeSegments("${this.sdGameDir.absolutePath}/${fname}"))
        listOfDirsSet.add(normalizeSegments("${this.sdGameDir.absolutePath}/www/${fname}"))

        for (item in listOfDirsSet) {
            run {
                val fileToLoad = File(item);
                if (fileToLoad.exists()) {
                    return true
                }
            }
        }

        try {
            activity.assets.open(normalizeSegments("html/${fname}")).close()
            return true;
        } catch (e: Exception) { }
        return false
    }

    @JavascriptInterface
    fun extractAllTo(source: String, target: String, overwrite: Boolean) {
        // A path that does not already start with game.folder is placed under it. The leading
        // slash from normalizeSegments leaves a doubled slash, which java.io.File collapses.
        var sourcePath = normalizeSegments(source)
        if (!sourcePath.startsWith(game.folder)) {
            sourcePath = game.folder + "/" + sourcePath
        }
        var targetPath = normalizeSegments(target)
        if (!targetPath.startsWith(game.folder)) {
            targetPath = game.folder + "/" + targetPath
        }
        Log.d("extractAllTo", "$sourcePath : $targetPath")
        // zip4j extracts every entry of the archive into targetPath; a failure propagates as
        // ZipException.
        ZipFile(sourcePath).extractAll(targetPath)
    }

    @JavascriptInterface
    fun applyOverrides(code: String): String {
        return code
    }

    @JavascriptInterface
    fun getChildPath(parent: String, child: String): String {
        var processedPath = parent
        // A parent ending in .js or .json is a file, so the child resolves against its folder:
        // parent lib/a.js with child ../b gives "/b".
        if(parent.lowercase().endsWith(".js") || parent.lowercase().endsWith(".json")) {
            processedPath = parentDirOf(processedPath)
        }
        return normalizeSegments("${processedPath}/${child}")
    }
    @JavascriptInterface
    fun normalizePath(path: String): String {
        // Applies the same textual normalization the other calls use, e.g. "a/./b" gives "/a/b".
        return normalizeSegments(path)
    }
    @JavascriptInterface
    fun getNWBin(path: String): String {
        // Resolved against execDir's parent folder. A .js path is read directly, and a .bin path
        // is read from the same name with a .js extension, e.g. foo.bin reads foo.js. Anything
        // else, or a missing file, returns an empty string.
        val binFile = File("${this.execDir!!.parentFile?.absolutePath}/${normalizeSegments(path)}")
        if(binFile.extension.lowercase() == "js") {
            if(binFile.exists()) {
                return binFile.readText()
            }
        }
        if(binFile.extension.lowercase() == "bin") {
            var mfile = File(binFile.absolutePath.removeSuffix(binFile.extension) + "js")
            if(mfile.exists()) {
                return mfile.readText()
            }
        }
        return "";
    }
    @JavascriptInterface
    fun stopMovie() {
    }

    /** The game quits (nw.App.quit, window.close in nwjsapi.js): the player closes. */
    @JavascriptInterface
    fun finishGame() {
        activity.finish()
    }

    @JavascriptInterface
    fun writeFileSync(fname: String, data: String) {
        // Writes under execDir or sdGameDir according to useExecDir, creating missing parent
        // folders and replacing any existing file.
        var processedPath = normalizeSegments(stripBasePath(fname))
        Log.d("NWJSApi", "writeFileSync: $processedPath")
        try {
            var outputFile = if(useExecDir) {
                File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            } else {
                File(sdGameDir.absolutePath + FILE_SEPARATOR + processedPath)
            }
            if (!outputFile.parentFile!!.exists()) {
                outputFile.parentFile!!.mkdirs()

            }
            // Buffer JSON is written as its decoded bytes and any other text as UTF-8 bytes, so a
            // string that parses as a Buffer object is stored as binary.
            if(isBufferJson(data)) {
                outputFile.writeBytes(bufferDataToBytes(data))
            } else {
                outputFile.writeBytes(data.toByteArray())
            }
        } catch (e: IOException) {
            logMessage("writeFileSync : " + Log.getStackTraceString(e))
        }
    }
    @JavascriptInterface
    fun appendFileSync(fname: String, data: String) {
        // Same target as writeFileSync. Append mode creates the file when it is missing and adds
        // UTF-8 text at its end.
        var processedPath = normalizeSegments(stripBasePath(fname))
        Log.d("NWJSApi", "appendFileSync: $processedPath")
        try {
            var outputFile = if(useExecDir) {
                File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            } else {
                File(sdGameDir.absolutePath + FILE_SEPARATOR + processedPath)
            }
            if (!outputFile.parentFile!!.exists()) {
                outputFile.parentFile!!.mkdirs()

            }
            BufferedWriter(OutputStreamWriter(FileOutputStream(outputFile, true), Charsets.UTF_8), 2048).use { fw ->
                fw.append(data)
            }
        } catch (e: IOException) {
            logMessage("appendFileSync : " + Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun copyFileSync(f1: String, f2: String) {
        // Up to three independent copies can run: under execDir, between the same paths with /www/
        // removed, and between the arguments taken as absolute paths when both lie inside the game
        // folders. copyTo overwrites a file, but copyRecursively fails on an existing entry, and
        // that failure is logged.
        var processedPath = normalizeSegments(stripBasePath(f1))
        var processedPath2 = normalizeSegments(stripBasePath(f2))
        Log.d("NWJSApi", "copyFileSync: $processedPath $processedPath2")
        try {
            var srcFile = File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            var destFile = File(execDir.absolutePath + FILE_SEPARATOR + processedPath2)
            if (!destFile.parentFile!!.exists()) {
                destFile.parentFile!!.mkdirs()
            }

            if(srcFile.exists()) {
                if(srcFile.isDirectory) {
                    srcFile.copyRecursively(destFile)
                } else {
                    srcFile.copyTo(destFile, true)
                }
            }

            val srcFile2 = File(srcFile.absolutePath.replace("/www/", "/"))
            val destFile2 = File(destFile.absolutePath.replace("/www/", "/"))
            if(srcFile2.exists()) {
                if(srcFile2.isDirectory) {
                    srcFile2.copyRecursively(destFile2)
                } else {
                    srcFile2.copyTo(destFile2, true)
                }
            }


            val srcFile3 = File(normalizeSegments(f1))
            val destFile3 = File(normalizeSegments(f2))
            if(srcFile3.exists() && insideGameDirs(srcFile3) && insideGameDirs(destFile3)) {
                if(srcFile3.isDirectory) {
                    srcFile3.copyRecursively(destFile3)
                } else {
                    srcFile3.copyTo(destFile3, true)
                }
            }

        } catch (ex: IOException) {
            logMessage("copyFileSync is failed = " + Log.getStackTraceString(ex))
        }

    }

    @JavascriptInterface
    fun renameFileSync(f1: String, f2: String) {
        // Same three independent steps as copyFileSync, using File.renameTo; its false result on
        // failure is ignored.
        var processedPath = normalizeSegments(stripBasePath(f1))
        var processedPath2 = normalizeSegments(stripBasePath(f2))
        Log.d("NWJSApi", "renameFileSync: $processedPath $processedPath2")
        try {
            var srcFile = File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            var destFile = File(execDir.absolutePath + FILE_SEPARATOR + processedPath2)
            if (!destFile.parentFile!!.exists()) {
                destFile.parentFile!!.mkdirs()
            }

            if(srcFile.exists()) {
                srcFile.renameTo(destFile)
            }

            val srcFile2 = File(srcFile.absolutePath.replace("/www/", "/"))
            val destFile2 = File(destFile.absolutePath.replace("/www/", "/"))
            if(srcFile2.exists()) {
                srcFile2.renameTo(destFile2)
            }

            val srcFile3 = File(normalizeSegments(f1))
            val destFile3 = File(normalizeSegments(f2))
            if(srcFile3.exists() && insideGameDirs(srcFile3) && insideGameDirs(destFile3)) {
                srcFile3.renameTo(destFile3)
            }

        } catch (ex: IOException) {
            logMessage("readFileSync is failed = " + Log.getStackTraceString(ex))
        }
    }

    @JavascriptInterface
    fun unlinkSync(fname: String) {
        // Deletes under execDir or sdGameDir according to useExecDir. A folder is removed with all
        // its contents, and a missing path does nothing.
        var processedPath = normalizeSegments(stripBasePath(fname))
        Log.d("NWJSApi", "unlinkSync: $processedPath")
        try {
            var inputFile = if(useExecDir) {
                File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            } else {
                File(sdGameDir.absolutePath + FILE_SEPARATOR + processedPath)
            }
            if(inputFile.exists()) {
                if (inputFile.isDirectory) {
                    inputFile.deleteRecursively()
                } else {
                    inputFile.delete()
                }
            }
        } catch (ex: IOException) {
            logMessage("unlinkSync : " + Log.getStackTraceString(ex))
        }
    }

    @JavascriptInterface
    fun mkdirSync(dname: String) {
        // Creates the folder and any missing parents under execDir or sdGameDir according to
        // useExecDir.
        var processedPath = normalizeSegments(stripBasePath(dname))
        Log.d("NWJSApi", "mkdirSync: $processedPath")
        try {
            var outputFile = if(useExecDir) {
                File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
            } else {
                File(sdGameDir.absolutePath + FILE_SEPARATOR + processedPath)
            }
            if (!outputFile.exists()) {
                outputFile.mkdirs()
            }
        } catch (e: Exception) {
            logMessage("mkdirSync : " + Log.getStackTraceString(e))
        }
    }
    @JavascriptInterface
    fun readdirSync(dname: String): String {
        var processedPath = normalizeSegments(stripBasePath(dname))
        Log.d("NWJSApi", "readdirSync: $processedPath")
        if(processedPath.endsWith("/")) {
            processedPath = processedPath.removeSuffix("/")
        }
        // Same root choice as getSize.
        var f1 = if (useExecDir) {
            File(execDir!!.absolutePath + FILE_SEPARATOR + processedPath)
        } else {
            File(gameDataDir.absolutePath + FILE_SEPARATOR + processedPath)
        }
        if (!useExecDir) {
            val f2 = File(sdGameDir.absolutePath + FILE_SEPARATOR + processedPath)
            if(f2.exists()) f1 = f2
        }
        var filesToSend = JSONArray()
        // Entry names relative to the folder, in listFiles order. A missing folder or a plain file
        // gives "[]". The output is indented by 4 spaces.
        for(file in f1.listFiles() ?: emptyArray()) {
            filesToSend.put(file.absolutePath.removePrefix(f1.absolutePath + "/"))
        }
        return filesToSend.toString(4)
    }

    @JavascriptInterface
    fun decryptFileAES(algorithm: String, path: String, key: String, iv: String): String {
        val encryptedFile = File(path)
        // A missing file, or one outside the game folders, gives an empty string.
        return if (!encryptedFile.exists() || !insideGameDirs(encryptedFile)) {
            Log.d("NWJSApi.decryptFile", "File not found " + encryptedFile.absolutePath)
            ""
        } else {
            // In OMORI mode the first 16 bytes of the file are the IV, the rest is decrypted with
            // AES/CTR/NoPadding, and iv is ignored. A file shorter than 16 bytes makes copyOfRange
            // throw.
            if(algorithm == "OMORI") {
                val encryptedBytes = encryptedFile.inputStream().use { it.readBytes() }
                val ivx = encryptedBytes.copyOfRange(0, 16)
                val encryptedBytesBody = encryptedBytes.copyOfRange(16, encryptedBytes.size)

                val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                // The UTF-8 bytes of the key string form the AES key, so it must be 16, 24 or 32
                // bytes long or init throws InvalidKeyException.
                val secretKeySpec = SecretKeySpec(key.encodeToByteArray(), "AES")
                val ivParameterSpec = IvParameterSpec(ivx)

                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
                val decryptedBytes = cipher.doFinal(encryptedBytesBody)

                // The decrypted bytes are returned as UTF-8 text.
                return decryptedBytes.toString(Charsets.UTF_8)
            } else {
                // In any other mode, algorithm names the full cipher transformation, the whole
                // file is ciphertext, and the IV is the UTF-8 bytes of iv.
                val encryptedBytes = encryptedFile.inputStream().use { it.readBytes() }
                val ivx = iv.encodeToByteArray()

                val cipher = Cipher.getInstance(algorithm)
                val secretKeySpec = SecretKeySpec(key.encodeToByteArray(), "AES")
                val ivParameterSpec = IvParameterSpec(ivx)

                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
                val decryptedBytes = cipher.doFinal(encryptedBytes)

                return decryptedBytes.toString(Charsets.UTF_8)
            }
        }
    }

    @JavascriptInterface
    fun decryptAESBuffer(algorithm: String, data: String, key: String, iv: String): String {
        // The literal string "undefined" yields an empty Buffer.
        if(data == "undefined") {
            return bytesToBufferJson(byteArrayOf())
        }
        val encryptedBytes = bufferDataToBytes(data)
        // Same OMORI layout as decryptFileAES, but the input arrives as Buffer JSON.
        val result = if(algorithm == "OMORI") {
            val ivx = encryptedBytes.copyOfRange(0, 16)
            val encryptedBytesBody = encryptedBytes.copyOfRange(16, encryptedBytes.size)

            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            val secretKeySpec = SecretKeySpec(key.encodeToByteArray(), "AES")
            val ivParameterSpec = IvParameterSpec(ivx)

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
            val decryptedBytes = cipher.doFinal(encryptedBytesBody)

            decryptedBytes
        } else {
            // Here the IV is itself Buffer JSON rather than text.
            val ivx = bufferDataToBytes(iv)

            val cipher = Cipher.getInstance(algorithm)
            val secretKeySpec = SecretKeySpec(key.encodeToByteArray(), "AES")
            val ivParameterSpec = IvParameterSpec(ivx)

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
            val decryptedBytes = cipher.doFinal(encryptedBytes)

            decryptedBytes
        }

        // The result goes back to the script as Buffer JSON.
        return bytesToBufferJson(result)
    }
    @JavascriptInterface
    fun saveBlob(data: String, defaultFileName: String) {
        // A mutable holder shared with HtmlDialogCallback. The Save button reads it when pressed,
        // so it writes whatever name the holder has at that moment.
        val fileName = Ref.ObjectRef<String>()
        fileName.element = defaultFileName
        if(fileName.element == "undefined") {
            // When no name is given, the default is a timestamp in yyyyMMdd-HHmmss form plus
            // .save.
            fileName.element = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(Date()) + ".save"
        }
        val dialog = MaterialDialog(activity)
        dialog.input(prefill = fileName.element, callback = HtmlDialogCallback(fileName, 1))
        dialog.positiveButton(R.string.save) {
            // Saved to the public Downloads folder under the chosen name, replacing any file with
            // that name.
            val buffer = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).absolutePath + FILE_SEPARATOR + fileName.element)
            // HtmlDownloadListener hands a blob over as a base64 data: URL, the JS side as Buffer JSON.
            buffer.writeBytes(if (data.startsWith("data:")) Base64.decode(data.substringAfter(","), Base64.DEFAULT) else bufferDataToBytes(data))
            Toast.makeText(activity, "Saved in Downloads folder", Toast.LENGTH_SHORT).show()
        }
        // JavaScript calls this on the bridge's thread; the dialog shows on the UI thread.
        activity.runOnUiThread { dialog.show() }
    }
}
