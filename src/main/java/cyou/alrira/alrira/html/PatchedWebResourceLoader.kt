/*
 * Answers web resource requests for a game kept in a local folder by mapping each URL to a file
 * and returning an android.webkit WebResourceResponse. The file can come from the game folder, a
 * package.nw zip, an index of paths built by cacheFiles, or the app's bundled assets, and text
 * bodies pass through HtmlPatcher.transcodeStream. Construction loads patch files into the patcher
 * and opens package.nw. cacheFiles must run before requests if the cache lookups are to find
 * anything. handleRequest is a short zip, disk and cache chain, while resolveResponse also empties
 * some scripts, swaps engine files for bundled copies, rewrites plugins.js and substitutes
 * placeholder media for missing files.
 */
package cyou.alrira.alrira.html

import android.app.Activity
import android.os.Environment
import android.util.Log
import android.webkit.WebResourceResponse
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.MVPlugin
import cyou.alrira.alrira.utilities.UrlDecoder
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.FileUtils.collectGarbageUntilFree
import cyou.alrira.alrira.utilities.FileUtils.toSearchKey as getSearchKey
import cyou.alrira.alrira.utilities.LogUtils.logToFile
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import net.lingala.zip4j.ZipFile
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.Context

/**
 * engineType is only compared with "rpgmmv" and "rpgmmz"; any other value turns off the plugin
 * injection, the pixi5 swaps and the bundled plugin lookup.
 */
class PatchedWebResourceLoader(private val activity: Activity, private val gameFolder: String, private val engineType: String) {
    private val patcher = HtmlPatcher(activity, gameFolder, engineType)
    /**
     * Maps toCacheKey of every walked path to its real absolute path; it stays empty until
     * cacheFiles runs, and both request handlers fall back to it when the exact file is missing.
     */
    private val fileCache = mutableMapOf<String, String>()
    /**
     * Lowercased absolute path to real path, for .js files under node_modules only; it is filled
     * by cacheFiles and not read anywhere in this class.
     */
    val nodeModulesCache = mutableMapOf<String, String>()

    private fun File.getMimeType() = FileUtils.getMimeType(this)

    /**
     * A val fixed at true, so JoiMV is always injected for MV and CopyText depends only on
     * copyTextEnabled.
     */
    val joiMvEnabled: Boolean = true
    /**
     * These flags are read each time plugins.js or an html page is resolved, so changing them only
     * affects later responses.
     */
    var cheatMenuEnabled: Boolean = true
    var copyTextEnabled: Boolean = false
    var nodeWrapperEnabled: Boolean = false

    /**
     * A requested .js file whose text contains any of these statements is answered with an empty
     * body in resolveResponse.
     */
    val khasInitScripts = listOf(
        "Khas.Core = {};", "Khas.Graphics = {};", "Khas.Lighting = {};"
    )

    // Scripts answered with an empty body instead of their contents
    private val skippedScripts = listOf(
        "archeia_steamworks.js",
        "khascore.js",
        "khasgraphics.js",
        "khasadvancedlighting.js",
        "khasultralighting.js",
        "clipboard_llule.js",
        "consoletrace.js",
        "savesinlocaldata.js",
        "aetherflow_preloadeverythingx.js",
        "aetherflow_preloadeverything.js",
        "aries003_weathercontrol.js",
        "_devtools.js",
        "srd_preloadercore.js",
        "greenworks.js",
    )

    /**
     * Runs once as a self-invoking script that checks PluginManager._scripts for four plugin names
     * and, for each one present, replaces one method; each patch has its own try/catch that logs
     * the stack, so one failing patch does not stop the others.
     */
    private val pluginOverrideScript = """
        !function(){let e=PluginManager._scripts;if(e.includes("KMS_Minimap"))try{let e=SceneManager.changeScene;SceneManager.changeScene=function(){e.call(this);try{SceneManager._scene.children[0]._minimap.children.filter(e=>e.updateBlink).forEach(e=>e.updateBlink=function(){})}catch(e){}}}catch(e){console.log(e.stack)}if(e.includes("DKTools"))try{DKTools.IO.isLocalMode=(()=>!0)}catch(e){console.log(e.stack)}if(e.includes("FTKR_GDM_WindowEditor"))try{Window_Base.prototype.spacing=function(){return 12}}catch(e){console.log(e.stack)}if(e.includes("MPP_MessageEX"))try{MPP.Window_MessageName.prototype.resetTextColor=function(){this.changeTextColor(this.textColor(this._colorIndex||0))}}catch(e){console.log(e.stack)}}();
    """.trimIndent()

    /**
     * When true and the engine is rpgmmv, openPixi5Asset replaces the engine's core scripts and
     * libraries with the bundled pixi5 copies.
     */
    var usePixi5: Boolean = false
    var logFile: File? = null

    /**
     * Opened in init when the game folder holds package.nw; handleRequest searches it before the
     * disk, while resolveResponse never reads it.
     */
    var packageZip: ZipFile? = null

    companion object {
        /**
         * Parses an RPG Maker plugins.js into MVPlugin entries, evaluating the script first and
         * falling back to slicing out the array text; exceptions from the fallback or from missing
         * fields propagate to the caller.
         */
        fun readPlugins(pluginsJs: File): ArrayList<MVPlugin> {
            var jsonString: JSONArray
            try {
                // Appending the stringify call makes the evaluated script's final value the
                // $plugins array as JSON text, which the evaluation returns.
                val jsString = pluginsJs.readText() + ";JSON.stringify(\$plugins)"

                val rhino = Context.enter()
                val pluginsString = try {
                    // -1 runs Rhino in interpreted mode, and initSafeStandardObjects gives the
                    // script only the standard objects, without Java access.
                    rhino.optimizationLevel = -1
                    val scope = rhino.initSafeStandardObjects()
                    rhino.evaluateString(scope, jsString, "", 1, null).toString()
                } finally {
                    // Context.enter is bound to the current thread, so exit runs in finally to
                    // balance it even when evaluation throws.
                    Context.exit()
                }
                jsonString = JSONArray(pluginsString)
            } catch (e: Exception) {
                e.printStackTrace()

                // Fall back to cutting the JSON array out of the script text
                var stringBuilder = ""
                // Only lines that start with "//" are dropped; indented comments and trailing
                // comments stay in the text.
                pluginsJs.readLines().forEach {
                    if (!it.startsWith("//")) stringBuilder += it
                }

                // Takes the first "[" through the last "]", e.g. "var $plugins = [{...}];" becomes
                // "[{...}]"; text with no "[" makes substring throw.
                stringBuilder = stringBuilder.substring(
                    stringBuilder.indexOf("["), (stringBuilder.lastIndexOf("]") + 1)
                )
                jsonString = JSONArray(stringBuilder)
            }

            val plugins = arrayListOf<MVPlugin>()
            for (i in 0 until jsonString.length()) {
                // Each entry must have name, status, description and parameters, or the org.json
                // getters throw and the whole parse fails.
                val pluginJson: JSONObject = jsonString.getJSONObject(i)
                plugins.add(
                    MVPlugin(
                        pluginJson.getString("name"),
                        pluginJson.getBoolean("status"),
                        pluginJson.getString("description"),
                        pluginJson.getJSONObject("parameters")
                    )
                )
            }
            return plugins
        }

        /**
         * Builds the fileCache key: the lowercased absolute path without its extension and with
         * the listed punctuation removed, e.g. "/g/img/Face(1)!.png" gives "/g/img/face1".
         */
        private fun toCacheKey(it: File): String {
            return it.absolutePath.lowercase(Locale.ROOT).removeSuffix("." + it.extension).replace("$", "").replace("%", "")
                .replace("&", "").replace("+", "")
                .replace("^", "").replace("\"", "").replace("'", "").replace("#", "")
                .replace("-", "").replace("!", "").replace("{", "").replace("}", "")
                .replace("[", "").replace("]", "").replace("(", "").replace(")", "")
                .replace("?", "")
        }

        private fun serializePlugins(plugins: ArrayList<MVPlugin>): String {
            val jsonArray = JSONArray()
            plugins.forEach {
                jsonArray.put(JSONObject().apply {
                    put("name", it.name)
                    put("status", it.status)
                    put("description", it.description)
                    put("parameters", it.parameters)
                })
            }
            // Written back as a script that assigns the global $plugins, indented by four spaces,
            // so the page loads it as it would the original plugins.js.
            return "var \$plugins = \r\n" + jsonArray.toString(4) + ";"
        }
    }

    /**
     * A patches.json on external storage is used in place of the bundled asset; if reading it
     * fails, the bundled asset is tried once more; a game-folder patches.json is then passed to a
     * further loadPatches call.
     */
    init {
        try {
            val localFile =
                File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "AlriRa/patches.json")
            val localInputStream: InputStream
            if (localFile.exists()) {
                localInputStream = FileInputStream(localFile)
            } else {
                localInputStream = activity.assets.open("patches.json")
            }
            patcher.loadPatches(localInputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val assetInputStream = activity.assets.open("patches.json")
                patcher.loadPatches(assetInputStream)
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
        try {
            val localFile = File(patcher.gameFolder + "/patches.json")
            if (localFile.exists()) {
                Log.d("Patcher", "Reading local patches")
                patcher.loadPatches(FileInputStream(localFile))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Opened once here and kept for the loader's lifetime; a missing package.nw leaves
        // packageZip null and handleRequest skips the zip step.
        val pkgFile = File(gameFolder + "/package.nw")
        if (pkgFile.exists()) {
            packageZip = ZipFile(pkgFile)
        }
    }

    /**
     * Walks the whole folder tree, including the folder itself and directories, so the logged
     * count covers directories too; a later path with the same key overwrites an earlier one.
     */
    fun cacheFiles(folder: File) {
        try {
            var cacheCount = 0
            folder.walkTopDown().forEach {
                cacheCount++
                fileCache[toCacheKey(it)] = it.absolutePath
                // Only .js paths containing node_modules anywhere in the lowercased path are
                // indexed.
                if (it.absolutePath.lowercase(Locale.ROOT).contains("node_modules") &&
                    it.absolutePath.lowercase(Locale.ROOT).endsWith(".js")
                ) {
                    nodeModulesCache[it.absolutePath.lowercase(Locale.ROOT)] = it.absolutePath
                }
            }

            // An exception partway through the walk keeps the entries added so far and logs the
            // stack trace instead.
            logToFile(logFile, "$cacheCount paths are cached.")
        } catch (e: Exception) {
            logToFile(logFile, "cacheFiles : ${Log.getStackTraceString(e)}")
        }
    }

    private val textExtensions = listOf("js", "html", "css", "ks", "tjs", "json", "txt", "xml", "yaml")

    /**
     * Resolved once on first use; comparing canonical paths makes ".." segments and symbolic links
     * count by where they really lead.
     */
    private val canonicalGameFolder by lazy { File(gameFolder).canonicalFile }

    /** A file on disk outside the game's folder, which no request of the game may read. */
    private fun isOutsideGameFolder(file: File) =
        file.exists() && !file.canonicalFile.startsWith(canonicalGameFolder)

    /**
     * A 404 with an empty body and a zero Content-Length.
     */
    private fun notFound() = WebResourceResponse(
        "text/html", "UTF-8", 404, "Resource not found.", mutableMapOf("Content-Length" to "0"), ByteArrayInputStream("".toByteArray())
    )

    /**
     * Case-insensitive, so "JS" and "js" both count as text and get transcoded.
     */
    fun isTextExtension(extension: String): Boolean {
        return textExtensions.any { it == extension.lowercase(Locale.ROOT) }
    }

    /**
     * Matches by path suffix, so any key ending in one of these relative paths gets the bundled
     * pixi5 copy; null when pixi5 is off, the engine is not rpgmmv, or nothing matches.
     */
    fun openPixi5Asset(key: String): InputStream? {
        if (usePixi5 and (engineType == "rpgmmv")) {
            if (key.endsWith("index.html")) {
                return activity.assets.open("pixi5/index.html")
            }
            if (key.endsWith("js/main.js")) {
                return activity.assets.open("pixi5/js/main.js")
            }
            if (key.endsWith("js/rpg_core.js")) {
                return activity.assets.open("pixi5/js/rpg_core.js")
            }
            if (key.endsWith("js/rpg_managers.js")) {
                return activity.assets.open("pixi5/js/rpg_managers.js")
            }
            if (key.endsWith("js/rpg_objects.js")) {
                return activity.assets.open("pixi5/js/rpg_objects.js")
            }
            if (key.endsWith("js/rpg_scenes.js")) {
                return activity.assets.open("pixi5/js/rpg_scenes.js")
            }
            if (key.endsWith("js/rpg_sprites.js")) {
                return activity.assets.open("pixi5/js/rpg_sprites.js")
            }
            if (key.endsWith("js/rpg_windows.js")) {
                return activity.assets.open("pixi5/js/rpg_windows.js")
            }
            if (key.endsWith("js/libs/iphone-inline-video.browser.js")) {
                return activity.assets.open("pixi5/js/libs/iphone-inline-video.browser.js")
            }
            if (key.endsWith("js/libs/lz-string.js")) {
                return activity.assets.open("pixi5/js/libs/lz-string.js")
            }
            if (key.endsWith("js/libs/pixi.js")) {
                return activity.assets.open("pixi5/js/libs/pixi.js")
            }
            if (key.endsWith("js/libs/pixi-fps.js")) {
                return activity.assets.open("pixi5/js/libs/pixi-fps.js")
            }
            if (key.endsWith("js/libs/pixi-picture.js")) {
                return activity.assets.open("pixi5/js/libs/pixi-picture.js")
            }
            if (key.endsWith("js/libs/pixi-tilemap.js")) {
                return activity.assets.open("pixi5/js/libs/pixi-tilemap.js")
            }
        }

        return null
    }

    /**
     * The plugins this loader adds to an RPG Maker game's plugins.js (JoiMV, JoiMZ, Cheat_Menu,
     * CopyText) are the app's own scripts, in the assets under html/js/plugins; null for any other
     * script, which then comes from the game.
     */
    fun resolveEngineStream(key: String): InputStream? {
        // Only the file name is kept, e.g. "/g/www/js/plugins/JoiMV.js" opens
        // "html/js/plugins/JoiMV.js"; a failing open yields null.
        if ((engineType == "rpgmmv" || engineType == "rpgmmz") && key.contains("/js/plugins/")) {
            return try { activity.assets.open("html/js/plugins/" + File(key).name) } catch (e: Exception) { null }
        }
        return null
    }

    /**
     * Each string is a branch of the module wrapper's conditional; removing both leaves only the
     * final branch, so the exports/require and define paths are never taken.
     */
    private val umdWrapperSnippets = listOf(
        "typeof exports === 'object' && typeof module !== 'undefined' ? factory(exports, require('@pixi/display'), require('@pixi/core'), require('@pixi/constants'), require('@pixi/math'), require('@pixi/graphics'), require('@pixi/sprite')) :",
        "typeof define === 'function' && define.amd ? define(['exports', '@pixi/display', '@pixi/core', '@pixi/constants', '@pixi/math', '@pixi/graphics', '@pixi/sprite'], factory) :"
    )

    /**
     * Resolves a request from package.nw first, then the exact file on disk, then fileCache; text
     * files are transcoded, and null is returned when all three miss.
     */
    fun handleRequest(url: String) : WebResourceResponse? {
        collectGarbageUntilFree()

        val decodedUrl = UrlDecoder.decode(url)
        var newUrl = decodedUrl
        if (decodedUrl.startsWith("http") and decodedUrl.contains(gameFolder)) {
            newUrl = StringBuilder(gameFolder).append(
                decodedUrl.split(gameFolder).last()
            ).toString()
        }
        // Applies only to a URL still starting with http after the step above that contains
        // gameFolder's parent path.
        if (newUrl.startsWith("http") and newUrl.contains(
                File(
                    gameFolder
                ).parent ?: ""
            )
        ) {
            newUrl = StringBuilder(gameFolder).append(
                newUrl.split(File(gameFolder).parent ?: "").first()
            ).toString()
        }
        val assetOnDisk = File(
            UrlDecoder.decode(newUrl).replace("file://", "").replace(
                "http://127.0.0.1:4263",
                gameFolder
            ).replace("\\", "/").replace("//", "/")
        )
        // Existing files that resolve outside the game folder get a 404 before any read; paths
        // that do not exist continue to the lookups below.
        if (isOutsideGameFolder(assetOnDisk)) return notFound()
        // The URL relative to the loopback origin, used as the entry name inside package.nw.
        val reqAssetPath = UrlDecoder.decode(url).replace("http://127.0.0.1:4263/", "")
        val cacheKey: String = assetOnDisk.getSearchKey()
        packageZip?.let {
            var inputStream: InputStream? = null
            try {
                // A missing entry gives a null header and falls through to the disk; a read error
                // is logged and also falls through.
                val header = it.getFileHeader(reqAssetPath)
                if (header != null) inputStream = it.getInputStream(header)
            } catch (e: Exception) {
                Log.d("readFromPackage", "Could not read $reqAssetPath")
                e.printStackTrace()
            }
            if (inputStream != null) {
                var inputStreamCopy = inputStream
                if (isTextExtension(assetOnDisk.extension)) {
                    inputStreamCopy = patcher.transcodeStream(inputStream)
                }

                return WebResourceResponse(
                    assetOnDisk.getMimeType(),
                    "UTF-8",
                    inputStreamCopy
                )
            }
        }

        // The disk is tried before the cache, so an exact path always beats a fileCache match with
        // the same key.
        if (assetOnDisk.exists()) {
            var diskAssetInputStream: InputStream = assetOnDisk.inputStream()

            if (isTextExtension(assetOnDisk.extension)) {
                diskAssetInputStream = patcher.transcodeStream(diskAssetInputStream)
            }

            return WebResourceResponse(
                assetOnDisk.getMimeType(),
                "UTF-8",
                diskAssetInputStream
            )
        } else if (fileCache.containsKey(cacheKey)) {
            var cachedAssetInputStream: InputStream = File(fileCache[cacheKey]!!).inputStream()

            if (isTextExtension(assetOnDisk.extension)) {
                cachedAssetInputStream = patcher.transcodeStream(cachedAssetInputStream)
            }

            return WebResourceResponse(
                assetOnDisk.getMimeType(),
                "UTF-8",
                cachedAssetInputStream
            )
        } else {
            Log.d("Construct", "File not found: $reqAssetPath")
        }

        return null
    }

    /**
     * The full resolution chain: it runs the special cases in a fixed order, then serves the file
     * from disk, fileCache or app assets, and substitutes placeholders for missing media.
     */
    fun resolveResponse(url: String): WebResourceResponse? {
        collectGarbageUntilFree()

        val decodedUrl = UrlDecoder.decode(url)
        var newUrl = decodedUrl
        if (decodedUrl.startsWith("http") and decodedUrl.contains(gameFolder)) {
            newUrl = StringBuilder(gameFolder).append(
                decodedUrl.split(gameFolder).last()
            ).toString()
        }
        if (newUrl.startsWith("http") and newUrl.contains(
                File(
                    gameFolder
                ).parent ?: ""
            )
        ) {
            newUrl = StringBuilder(gameFolder).append(
                newUrl.split(File(gameFolder).parent ?: "").first()
            ).toString()
        }
        val assetOnDisk = File(
            UrlDecoder.decode(newUrl).replace("file://", "").replace(
                "http://127.0.0.1:4263",
                gameFolder
            ).replace("\\", "/").replace("//", "/")
        )

        if (isOutsideGameFolder(assetOnDisk)) return notFound()

        // Turns the request into a path within the app's assets, e.g. "www/js/a.js" becomes
        // "html/js/a.js"; it is used only by the last assets fallback.
        var reqAssetPath = UrlDecoder.decode(url).replace("http://127.0.0.1:4263/", "")
        if (reqAssetPath.startsWith("www/")) {
            reqAssetPath = reqAssetPath.removePrefix("www/")
        }
        if (!reqAssetPath.startsWith("html")) {
            reqAssetPath = "html/$reqAssetPath"
        }

        val cacheKey: String = assetOnDisk.getSearchKey()
        var path: String = cacheKey

        // Reads the whole script just to test for the markers; a read failure, such as a missing
        // file, is ignored and resolution continues.
        if (assetOnDisk.extension == "js") {
            try {
                val contents = assetOnDisk.readText()
                if (khasInitScripts.any { contents.contains(it) }) {
                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        ByteArrayInputStream("".toByteArray())
                    )
                }

                // Compared with the lowercased file name, so entries in skippedScripts must
                // themselves be lowercase to match.
                if (skippedScripts.contains(assetOnDisk.name.lowercase(Locale.getDefault()))) {
                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        ByteArrayInputStream("".toByteArray())
                    )
                }
            } catch (e: Exception) {

            }
        }

        // A query string is dropped and the request resolved again, e.g. "img/a.png?ver=2" becomes
        // "img/a.png"; this happens before every later special case.
        if (newUrl.contains("?")) {
            val newURL = newUrl.split("?")[0]
            val webResponse = resolveResponse(newURL)
            // The elvis binds before the comparison, so a null response, or one whose available()
            // reports under 1024 bytes, for a .png gives the bundled null.png.
            if ((webResponse?.data?.available() ?: 0 < 1024) and newURL.endsWith(".png")) {
                return WebResourceResponse(
                    assetOnDisk.getMimeType(),
                    "UTF-8",
                    AlriRa.applicationContext!!.assets.open("rpgm/null.png")
                )
            }

            return webResponse
        }

        // Any URL containing "node" anywhere comes here; the asset path starts at the first "node"
        // in the absolute path, e.g. "/g/node_wrapper/node.js" gives "html/node_wrapper/node.js".
        if (newUrl.contains("node")) {
            val nodePath =
                ("html/" + assetOnDisk.absolutePath.substring(assetOnDisk.absolutePath.indexOf("node")))
                    .replace("//", "/")
            return try {
                val inputStream = activity.assets.open(nodePath)
                WebResourceResponse(
                    assetOnDisk.getMimeType(),
                    "UTF-8",
                    inputStream
                )
            } catch (e: Exception) {
                // When no bundled copy exists, it falls back to the disk file, then fileCache,
                // then a 404; these responses are not transcoded.
                path =  assetOnDisk.getSearchKey()
                if (assetOnDisk.exists()) {
                    WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        assetOnDisk.inputStream()
                    )
                } else if (fileCache.containsKey(path)) {
                    WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        File(fileCache[path]!!).inputStream()
                    )
                } else {
                    WebResourceResponse(
                        "text/html",
                        "UTF-8",
                        404,
                        "Resource not found.",
                        mutableMapOf("Content-Length" to "0"),
                        ByteArrayInputStream("".toByteArray())
                    )
                }
            }
        }

        // The MZ branch below appends a PluginOverridesMZ plugin to plugins.js; the game's request
        // for that script is answered here with the embedded override script.
        if (assetOnDisk.name == "PluginOverridesMZ.js") {
            val stream = ByteArrayInputStream(pluginOverrideScript.toByteArray())
            return WebResourceResponse(
                assetOnDisk.getMimeType(),
                "UTF-8",
                patcher.transcodeStream(stream)
            )
        }

        if (assetOnDisk.name == "tyrano_player.js") {
            return WebResourceResponse(
                assetOnDisk.getMimeType(),
                "UTF-8",
                patcher.transcodeStream(activity.assets.open("tyrano_player.js"))
            )
        }

        // pixi-fps.js never comes from the game: it is the bundled pixi5 copy when that applies,
        // otherwise an empty body.
        if (assetOnDisk.name == "pixi-fps.js") {
            var resultStream: InputStream? = openPixi5Asset(assetOnDisk.absolutePath)

            if (resultStream == null) {
                resultStream = ByteArrayInputStream("".toByteArray())
            }
            return WebResourceResponse(
                assetOnDisk.getMimeType(),
                "UTF-8",
                patcher.transcodeStream(resultStream)
            )
        }

        if (assetOnDisk.exists()) {
            // The source is chosen in the order pixi5 copy, bundled engine plugin, then disk file;
            // the wrapper snippets are then removed before transcoding.
            if (assetOnDisk.absolutePath.endsWith("pixi-tilemap.js")) {
                var resultStream: InputStream? = openPixi5Asset(assetOnDisk.absolutePath)

                if (resultStream == null) {
                    resultStream = resolveEngineStream(assetOnDisk.absolutePath)
                    if (resultStream == null) {
                        resultStream = assetOnDisk.inputStream()
                    }
                }
                val jsContent = InputStreamReader(resultStream).use { it.readText() }
                val updatedJsContent = umdWrapperSnippets.fold(jsContent) { acc, snippet -> acc.replace(snippet, "") }
                val stream = ByteArrayInputStream(updatedJsContent.toByteArray())
                return WebResourceResponse(
                    assetOnDisk.getMimeType(),
                    "UTF-8",
                    patcher.transcodeStream(stream)
                )
            }

            // Matches any existing path containing "plugins.js"; if parsing fails, the original
            // file is served transcoded but otherwise unchanged.
            if (assetOnDisk.absolutePath.contains("plugins.js")) {
                val plugins = try {
                    readPlugins(assetOnDisk)
                } catch (e: Exception) {
                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        patcher.transcodeStream(assetOnDisk.inputStream())
                    )
                }

                val injectedPlugins = arrayListOf<MVPlugin>()
                val injectedPluginsEnd = arrayListOf<MVPlugin>()

                // For MV, JoiMV is always added, Cheat_Menu when enabled, and CopyText only with
                // both flags; for MZ, JoiMZ is always added plus the same two options, and
                // PluginOverridesMZ goes last.
                if (engineType == "rpgmmv") {
                    if (joiMvEnabled) {
                        injectedPlugins.add(
                            MVPlugin(
                                "JoiMV",
                                true,
                                "Replace StorageManager functions with JoiPlayer functions",
                                JSONObject()
                            )
                        )
                    }

                    if (cheatMenuEnabled) {
                        injectedPlugins.add(
                            MVPlugin(
                                "Cheat_Menu",
                                true,
                                "Cheat Menu",
                                JSONObject()
                            )
                        )
                    }

                    if (joiMvEnabled and copyTextEnabled) {
                        injectedPlugins.add(
                            MVPlugin(
                                "CopyText",
                                true,
                                "Copy texts from windows",
                                JSONObject()
                            )
                        )
                    }
                } else if (engineType == "rpgmmz") {
                    injectedPlugins.add(
                        MVPlugin(
                            "JoiMZ",
                            true,
                            "Replace StorageManager functions with JoiPlayer functions",
                            JSONObject()
                        )
                    )

                    if (cheatMenuEnabled) {
                        injectedPlugins.add(
                            MVPlugin(
                                "Cheat_Menu",
                                true,
                                "Cheat Menu",
                                JSONObject()
                            )
                        )
                    }

                    if (joiMvEnabled and copyTextEnabled) {
                        injectedPlugins.add(
                            MVPlugin(
                                "CopyText",
                                true,
                                "Copy texts from windows",
                                JSONObject()
                            )
                        )
                    }

                    injectedPluginsEnd.add(
                        MVPlugin(
                            "PluginOverridesMZ",
                            true,
                            "Overrides for fixing common plugin bugs",
                            JSONObject()
                        )
                    )
                }

                try {
                    // With a FOSSIL entry anywhere, the injected plugins go after the first entry
                    // instead of at the front, e.g. [FOSSIL, B] becomes [FOSSIL, JoiMV,
                    // Cheat_Menu, B].
                    if (plugins.any { it.name == "FOSSIL" }) {
                        plugins.addAll(1, injectedPlugins)
                    } else {
                        plugins.addAll(0, injectedPlugins)
                    }

                    // End plugins are appended after all of the game's plugins, so they load last.
                    plugins.addAll(injectedPluginsEnd)

                    val stream = ByteArrayInputStream(serializePlugins(plugins).toByteArray())
                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        patcher.transcodeStream(stream)
                    )
                } catch (e: Exception) {
                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        patcher.transcodeStream(assetOnDisk.inputStream())
                    )
                }
            }

            // Other existing scripts use the same source order as above: pixi5 copy, bundled
            // engine plugin, then the game's file.
            if (assetOnDisk.extension == "js") {
                var resultStream: InputStream? = openPixi5Asset(assetOnDisk.absolutePath)

                if (resultStream == null) {
                    resultStream = resolveEngineStream(assetOnDisk.absolutePath)
                    if (resultStream == null) {
                        resultStream = assetOnDisk.inputStream()
                    }
                }

                return WebResourceResponse(
                    assetOnDisk.getMimeType(),
                    "UTF-8",
                    patcher.transcodeStream(resultStream)
                )
            }

            if (isTextExtension(assetOnDisk.extension) && !assetOnDisk.absolutePath.endsWith("html")) {
                return WebResourceResponse(
                    assetOnDisk.getMimeType(),
                    "UTF-8",
                    patcher.transcodeStream(assetOnDisk.inputStream())
                )
            } else if (assetOnDisk.absolutePath.endsWith("html")) {
                // A bundled page is read as is, while the disk page is transcoded before reading;
                // either way the final text is transcoded once more below.
                var resultStream: InputStream? = openPixi5Asset(assetOnDisk.absolutePath)

                if (resultStream == null) {
                    resultStream = resolveEngineStream(assetOnDisk.absolutePath)
                    if (resultStream == null) {
                        resultStream = patcher.transcodeStream(assetOnDisk.inputStream())
                    }
                }
                var html = InputStreamReader(resultStream).use { it.readText() }

                return if (nodeWrapperEnabled) {
                    // Inserts both script tags before every "</head>"; their relative URLs contain
                    // "node", so the node branch above answers them from the bundled assets.
                    html = html.replace(
                        "</head>",
                        "\n<script src=\"./node_wrapper/node.js\"></script>" + "\n<script src=\"./node_wrapper/globals.js\"></script>\n</head>"
                    )

                    val stream = ByteArrayInputStream(html.toByteArray())
                    WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        patcher.transcodeStream(stream)
                    )
                } else {
                    val stream = ByteArrayInputStream(html.toByteArray())
                    WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        patcher.transcodeStream(stream)
                    )
                }
            } else if (assetOnDisk.isDirectory) {
                return WebResourceResponse(
                    assetOnDisk.getMimeType(),
                    "UTF-8",
                    ByteArrayInputStream("".toByteArray())
                )
            } else if (assetOnDisk.absolutePath.lowercase(Locale.getDefault())
                    .contains("system/loading.png")
            ) {
                // Any path containing system/loading.png, matched case-insensitively, gets the
                // bundled Loading.png instead of the game's image.
                return WebResourceResponse(
                    assetOnDisk.getMimeType(),
                    "UTF-8",
                    AlriRa.applicationContext!!.assets.open("rpgm/Loading.png")
                )
            } else {
                var stream: InputStream = assetOnDisk.inputStream()

                if (isTextExtension(assetOnDisk.extension)) {
                    stream = patcher.transcodeStream(stream)
                }

                return WebResourceResponse(assetOnDisk.getMimeType(), "UTF-8", stream)
            }
        } else if (fileCache.containsKey(path)) {
            // The text check here uses the extension of the lookup key, not that of the requested
            // file.
            var cachedAssetInputStream: InputStream = File(fileCache[path]!!).inputStream()

            if (isTextExtension(File(path).extension)) {
                cachedAssetInputStream = patcher.transcodeStream(cachedAssetInputStream)
            }

            return WebResourceResponse(
                assetOnDisk.getMimeType(),
                "UTF-8",
                cachedAssetInputStream
            )
        } else if (assetOnDisk.extension == "mp4") {
            // A missing .mp4 is retried as .webm, e.g. "movies/a.mp4" becomes "movies/a.webm".
            return resolveResponse(newUrl.replace(".mp4", ".webm"))
        } else if (assetOnDisk.absolutePath.endsWith(".webm.webm")) {
            // One trailing ".webm" is removed from a ".webm.webm" path and the request retried.
            return resolveResponse(newUrl.removeSuffix(".webm"))
        } else {
            try {
                // A bundled pixi5 copy or engine plugin is still served when the game's file is
                // missing, which covers injected plugins whose scripts are absent from the game
                // folder.
                if ((assetOnDisk.extension == "html") or (assetOnDisk.extension == "js")) {
                    var resultStream: InputStream? = openPixi5Asset(assetOnDisk.absolutePath)

                    if (resultStream == null) {
                        resultStream = resolveEngineStream(assetOnDisk.absolutePath)
                        if (resultStream == null) {
                            resultStream = assetOnDisk.inputStream()
                        }
                    }

                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        patcher.transcodeStream(resultStream)
                    )
                }

                // Reaching here means the file is missing, so inputStream throws and control moves
                // to the catch below.
                var stream: InputStream = assetOnDisk.inputStream()

                if (isTextExtension(assetOnDisk.extension)) {
                    stream = patcher.transcodeStream(stream)
                }

                return WebResourceResponse(assetOnDisk.getMimeType(), "UTF-8", stream)
            } catch (e: Exception) {
                // Retries with doubled slashes collapsed in the absolute path, serving that file
                // when it exists.
                if (newUrl.contains("//")) {
                    val err = assetOnDisk.absolutePath.replace("//", "/")
                    if (File(
                            err
                        ).exists()
                    ) {
                        var stream: InputStream =
                            File(assetOnDisk.absolutePath.replace("//", "/")).inputStream()

                        if (isTextExtension(assetOnDisk.extension)) {
                            stream = patcher.transcodeStream(stream)
                        }

                        return WebResourceResponse(assetOnDisk.getMimeType(), "UTF-8", stream)
                    }
                }

                // Missing images are logged and answered with a bundled placeholder image, so the
                // game does not fail on a missing picture.
                if ((assetOnDisk.extension == "png") or (assetOnDisk.extension == "jpg")
                    or (assetOnDisk.extension == "bmp")
                    or (assetOnDisk.extension == "jpeg")
                    or (assetOnDisk.extension == "gif")
                    or (assetOnDisk.extension == "webp")
                    or (assetOnDisk.extension == "rpgmvp")
                ) {

                    logToFile(logFile, "Missing file : ${assetOnDisk.absolutePath}")

                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        AlriRa.applicationContext!!.assets.open("rpgm/null.png")
                    )
                } else if ((assetOnDisk.extension == "ogg") or (assetOnDisk.extension == "m4a")
                    or (assetOnDisk.extension == "mp3")
                    or (assetOnDisk.extension == "wav")
                    or (assetOnDisk.extension == "opus")
                    or (assetOnDisk.extension == "rpgmvo")
                ) {

                    // Missing audio is logged and answered with a bundled placeholder sound in the
                    // same way.
                    logToFile(logFile, "Missing file : ${assetOnDisk.absolutePath}")

                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        AlriRa.applicationContext!!.assets.open("rpgm/null.ogg")
                    )
                }

                try {
                    // The last source is the app's assets at the html-prefixed request path; a
                    // failure here falls through to the log line and null.
                    var stream: InputStream = activity.assets.open(reqAssetPath)

                    if (isTextExtension(assetOnDisk.extension)) {
                        stream = patcher.transcodeStream(stream)
                    }

                    return WebResourceResponse(
                        assetOnDisk.getMimeType(),
                        "UTF-8",
                        stream
                    )
                } catch (e2: Exception) {

                }
            }
        }

        // Reached only when every branch above found nothing; the caller gets null.
        logToFile(logFile, "File not found : ${assetOnDisk.absolutePath}")
        return null
    }
}
