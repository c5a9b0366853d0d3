/*
 * Rewrites the text of game script files by running ordered find-and-replace tables chosen by
 * engine type, and downloads a JSON table of extra entries to external storage. A Patcher holds
 * five insertion-ordered maps, some seeded with built-in entries. loadOverrides merges JSON
 * entries into those maps, getOverrides picks one map by type, and applyPatches reads a stream,
 * applies that map's entries in order and returns the result as bytes. Loaded entries only take
 * effect when loadOverrides runs before applyPatches. The companion's updatePatches does its
 * download and file write on a background coroutine.
 */
package cyou.alrira.alrira.html

import android.content.Context
import android.os.Environment
import android.util.Log
import cyou.alrira.alrira.models.CatalogAPI
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * type selects the table in getOverrides; any unrecognised value yields an empty map, so
 * applyPatches returns the text unchanged.
 */
class Patcher(val context: Context, val gameFolder: String, val type: String) {
    /**
     * Order matters because applyPatches walks entries in insertion order. The first regex scales
     * pw and ph by the bitmap's _scale (1 when unset), and the blt rewrites then divide the drawn
     * size back down. For example, with _scale 2 and a 32-pixel icon, pw becomes 64 and the drawn
     * width is round(64/2) = 32.
     */
    val rpgmmvOverrides = linkedMapOf<String, String>(
        "[regex]var bitmap = ImageManager.loadSystem\\('IconSet'\\);\\s+var pw = Window_Base._iconWidth;\\s+var ph = Window_Base._iconHeight;"
                to "var bitmap = ImageManager.loadSystem('IconSet');var pw = Window_Base._iconWidth * (!!(bitmap._scale) ? bitmap._scale : 1);var ph = Window_Base._iconHeight * (!!(bitmap._scale) ? bitmap._scale : 1);console.log('pw:'+pw.toString()+' ph:'+ph.toString())",
        "this.contents.blt(bitmap, sx, sy, pw, ph, x, y);"
                to "this.contents.bltImage(bitmap, Math.floor(sx), Math.floor(sy), Math.floor(pw), Math.floor(ph), x, y, Math.round((pw / (!!(bitmap._scale) ? bitmap._scale : 1))), Math.round((ph / (!!(bitmap._scale) ? bitmap._scale : 1))));",
        "this.contents.blt(bitmap, sx, sy, pw, ph, x, y, Math.round(pw * rate), Math.round(ph * rate));"
                to "this.contents.bltImage(bitmap, Math.floor(sx), Math.floor(sy), Math.floor(pw), Math.floor(ph), x, y, Math.round((pw / (!!(bitmap._scale) ? bitmap._scale : 1)) * rate), Math.round((ph / (!!(bitmap._scale) ? bitmap._scale : 1)) * rate));",
        "this.contents.blt(bitmap, sx, sy, pw, ph, dx, dy, dw, dh);"
                to "this.contents.bltImage(bitmap, Math.floor(sx), Math.floor(sy), Math.floor(pw), Math.floor(ph), dx, dy, dw, dh);",
        "this.contents.blt(bitmap, sx, sy, pw, ph, x, y, n, n);"
                to "this.contents.bltImage(bitmap, Math.floor(sx), Math.floor(sy), Math.floor(pw), Math.floor(ph), x, y, n, n);",
        "[regex]SpriteEnemyTrP.prototype.refreshIcons = function\\(sprite\\) \\{\\s+var w = Window_Base._iconWidth;\\s+var h = Window_Base._iconHeight;"
                to "SpriteEnemyTrP.prototype.refreshIcons = function(sprite) { var w = Window_Base._iconWidth * (!!(this._iconImg._scale) ? this._iconImg._scale : 1); var h = Window_Base._iconHeight * (!!(this._iconImg._scale) ? this._iconImg._scale : 1);",
        "!n.disableWebGL2Support"
                to "false",

        )

    /**
     * Rewrites Sprite_Frame.refresh so the frame size is the icon size times the bitmap's _scale,
     * floored, with 1 used when no scale is set.
     */
    val rpgmmzOverrides = linkedMapOf<String, String>(
        "[regex]Sprite_Frame\\.prototype\\.refresh = function\\(index\\) \\{\\s+if \\(!this\\.bitmap\\.isReady\\(\\)\\) return;\\s+var w = ImageManager\\.iconWidth;\\s+var h = ImageManager\\.iconHeight;\\s+this\\.setFrame\\(\\(index % this\\._column\\) \\* w, Math\\.floor\\(index \\/ this\\._column\\) \\* h, w, h\\);\\s+\\};"
                to "Sprite_Frame.prototype.refresh = function(index) { if (!this.bitmap.isReady()) return; var w = Math.floor(ImageManager.iconWidth * (this.bitmap._scale ? this.bitmap._scale : 1)); var h = Math.floor(ImageManager.iconHeight * (this.bitmap._scale ? this.bitmap._scale : 1)); this.setFrame((index % this._column) * w, Math.floor(index / this._column) * h, w, h); };"

        )
    /**
     * Replaces the detection expression so fa is always false, while the other flags are still
     * computed.
     */
    val constructOverrides = linkedMapOf<String, String>(
        "var fa=\"object\"===typeof process&&\"function\"===typeof require,ga=\"object\"===typeof window,ia=\"function\"===typeof importScripts,ja=!ga&&!fa&&!ia;"
                to "var fa=false,ga=\"object\"===typeof window,ia=\"function\"===typeof importScripts,ja=!ga&&!fa&&!ia;"
    )

    /**
     * Empty until loadOverrides adds entries under the "tyrano" key.
     */
    val tyranoOverrides = linkedMapOf<String, String>(

        )

    val htmlOverrides = linkedMapOf<String, String>(
        )

    // Keys prefixed with "[regex]" are matched as regular expressions when no literal match exists.
    fun applyPatches(stream: InputStream): ByteArrayInputStream {
        // Kotlin's bufferedReader decodes as UTF-8 and the whole stream is held in memory.
        var content = stream.bufferedReader().readText()
        try {
            for (item in getOverrides()) {
                // The literal test runs first, even for "[regex]" keys, and it replaces every
                // occurrence.
                if (content.contains(item.key)) {
                    content = content.replace(item.key, item.value)
                    Log.d("FileResponse", "Found ${item.key}")
                } else if (item.key.startsWith("[regex]")) {
                    // An invalid pattern throws here. The catch then skips all remaining entries,
                    // but any replacements already made are kept in content.
                    val r = Regex(item.key.removePrefix("[regex]"))
                    if (r.containsMatchIn(content)) {
                        // The value acts as a replacement template, so a "$" or a backslash in it
                        // is interpreted rather than copied.
                        content = r.replace(content, item.value)
                        Log.d("FileResponse", "Found ${item.key}")
                    }
                }
            }
        } catch (ex: Exception) {
            Log.d("Patcher", "Could not apply the patch. ${ex.stackTraceToString()}")
        }
        // Re-encoded as UTF-8. The patched text is returned even when an exception stopped the
        // loop.
        return content.byteInputStream()
    }

    fun getOverrides(): LinkedHashMap<String, String> {
        return when (type) {
            "html" -> htmlOverrides
            "rpgmmz" -> rpgmmzOverrides
            "rpgmmv" -> rpgmmvOverrides
            "construct" -> constructOverrides
            "tyrano" -> tyranoOverrides
            else -> linkedMapOf()
        }
    }

    /**
     * Blank input throws. Malformed JSON, or an element that is missing a string "key" or "value",
     * throws from org.json partway through, leaving earlier entries merged. A key that already
     * exists has its value replaced but keeps its map position, while new keys are appended after
     * the built-in entries.
     */
    fun loadOverrides(stream: InputStream) {
        val json = stream.bufferedReader().readText()
        if (json.isBlank())
            throw Exception()
        if (JSONObject(json).has("html")) {
            val array = JSONObject(json).getJSONArray("html")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                htmlOverrides[obj.getString("key")] = obj.getString("value")
            }
        }
        if (JSONObject(json).has("rpgmmz")) {
            val array = JSONObject(json).getJSONArray("rpgmmz")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                rpgmmzOverrides[obj.getString("key")] = obj.getString("value")
            }
        }
        if (JSONObject(json).has("rpgmmv")) {
            val array = JSONObject(json).getJSONArray("rpgmmv")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                rpgmmvOverrides[obj.getString("key")] = obj.getString("value")
            }
        }
        if (JSONObject(json).has("construct")) {
            val array = JSONObject(json).getJSONArray("construct")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                constructOverrides[obj.getString("key")] = obj.getString("value")
            }
        }
        if (JSONObject(json).has("tyrano")) {
            val array = JSONObject(json).getJSONArray("tyrano")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                tyranoOverrides[obj.getString("key")] = obj.getString("value")
            }
        }

    }

    companion object {
        /**
         * Returns at once. The fetch and write run on Dispatchers.IO, and the exception handler
         * prints anything that escapes the inner try.
         */
        fun updatePatches() {
            val overridesFile = File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "AlriRa/patches.json")
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, exception ->
                exception.printStackTrace()
            }) {
                try {
                    val json = String(URL(CatalogAPI.at("https://patches.example/assets/patches.json")).readBytes())
                    if (!overridesFile.exists()) {
                        // Creates the missing directories first so createNewFile does not fail on
                        // a nonexistent parent.
                        if (!overridesFile.parentFile.exists())
                            overridesFile.parentFile.mkdirs()
                        overridesFile.createNewFile()
                    }
                    // Overwrites the whole file with the downloaded text, which is not parsed or
                    // checked as JSON here.
                    overridesFile.writeText(json)
                    Log.d("FileResponse", "Downloaded string overrides.")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        }
    }

}
