/*
 * Rewrites the text of game files with per-engine find-and-replace tables before the web view gets
 * them. transcodeStream reads a stream in full, decodes it with the detected charset, passes the
 * text to applyPatches and re-encodes it with the same charset. applyPatches walks the table that
 * getPatches picks by type, in insertion order. The tables are filled at construction, and
 * loadPatches merges extra entries from JSON into them, so it must run before the streams it
 * should affect. Failures while decoding or patching yield unpatched or partly patched content
 * rather than an error.
 */
package cyou.alrira.alrira.html

import android.app.Activity
import android.util.Log
import cyou.alrira.alrira.joidec.JoiDec
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject

class HtmlPatcher(activity: Activity, val gameFolder: String, val type: String) {

    /**
     * Order matters here: the FileReader entry must come before the bare Browser.isMobile.any()
     * entry, or the text first becomes "FileReader"in window&&!false and the longer key no longer
     * matches. Renaming Content-Security-Policy means the browser no longer recognises any such
     * meta tag.
     */
    val htmlPatches: LinkedHashMap<String, String> = linkedMapOf(
        Pair("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">", ""),
        Pair("\"FileReader\"in window&&!Browser.isMobile.any()", "\"FileReader\"in window"),
        Pair("Browser.isMobile.any()", "false"),
        Pair("Content-Security-Policy", "Content-Security-Policy-Disabled"),
        Pair("this.IsAnyWebView2Wrapper()", "false"),
        Pair("!isWorkerModeSupported", "true"),
    )
    /**
     * Keys prefixed "[regex]" are regular expressions. The icon entries multiply source rectangles
     * by bitmap._scale when it is set and divide it back out for the destination: with an icon
     * width of 32 and _scale 2, pw is 64 and the drawn width is round(64 / 2) = 32, so icons keep
     * their size while sampling the larger image.
     */
    val rpgmmvPatches: LinkedHashMap<String, String> = linkedMapOf(
        Pair("[regex]var bitmap = ImageManager.loadSystem\\('IconSet'\\);\\s+var pw = Window_Base._iconWidth;\\s+var ph = Window_Base._iconHeight;",
            "var bitmap = ImageManager.loadSystem('IconSet');" +
                    "var pw = Window_Base._iconWidth * (!!(bitmap._scale) ? bitmap._scale : 1);" +
                    "var ph = Window_Base._iconHeight * (!!(bitmap._scale) ? bitmap._scale : 1);" +
                    "console.log('pw:'+pw.toString()+' ph:'+ph.toString())"),
        Pair("this.contents.blt(bitmap, sx, sy, pw, ph, x, y);",
            "this.contents.bltImage(bitmap, Math.floor(sx), Math.floor(sy), Math.floor(pw), Math.floor(ph), x, y, Math.round((pw / (!!(bitmap._scale) ? bitmap._scale : 1))), Math.round((ph / (!!(bitmap._scale) ? bitmap._scale : 1))));"),
        Pair("this.contents.blt(bitmap, sx, sy, pw, ph, x, y, Math.round(pw * rate), Math.round(ph * rate));",
            "this.contents.bltImage(bitmap, Math.floor(sx), Math.floor(sy), Math.floor(pw), Math.floor(ph), x, y, Math.round((pw / (!!(bitmap._scale) ? bitmap._scale : 1)) * rate), Math.round((ph / (!!(bitmap._scale) ? bitmap._scale : 1)) * rate));"),
        Pair("this.contents.blt(bitmap, sx, sy, pw, ph, dx, dy, dw, dh);",
            "this.contents.bltImage(bitmap, Math.floor(sx), Math.floor(sy), Math.floor(pw), Math.floor(ph), dx, dy, dw, dh);"),
        Pair("this.contents.blt(bitmap, sx, sy, pw, ph, x, y, n, n);",
            "this.contents.bltImage(bitmap, Math.floor(sx), Math.floor(sy), Math.floor(pw), Math.floor(ph), x, y, n, n);"),
        Pair("[regex]SpriteEnemyTrP.prototype.refreshIcons = function\\(sprite\\) \\{\\s+var w = Window_Base._iconWidth;\\s+var h = Window_Base._iconHeight;",
            "SpriteEnemyTrP.prototype.refreshIcons = function(sprite) { var w = Window_Base._iconWidth * (!!(this._iconImg._scale) ? this._iconImg._scale : 1); " +
                    "var h = Window_Base._iconHeight * (!!(this._iconImg._scale) ? this._iconImg._scale : 1);"),
        Pair("!n.disableWebGL2Support", "false"),
        Pair("PIXI.SCALE_MODES.LINEAR", "PIXI.SCALE_MODES.NEAREST")
    )
    /**
     * Matches the whole refresh method across any whitespace and swaps in one that multiplies the
     * icon frame size by bitmap._scale, floored to whole pixels.
     */
    val rpgmmzPatches: LinkedHashMap<String, String> = linkedMapOf(
        Pair("[regex]Sprite_Frame\\.prototype\\.refresh = function\\(index\\) \\{\\s+if \\(!this\\.bitmap\\.isReady\\(\\)\\) return;\\s+var w = ImageManager\\.iconWidth;\\s+var h = ImageManager\\.iconHeight;\\s+this\\.setFrame\\(\\(index % this\\._column\\) \\* w, Math\\.floor\\(index \\/ this\\._column\\) \\* h, w, h\\);\\s+\\};",
            "Sprite_Frame.prototype.refresh = function(index) { if (!this.bitmap.isReady()) return; " +
                    "var w = Math.floor(ImageManager.iconWidth * (this.bitmap._scale ? this.bitmap._scale : 1)); " +
                    "var h = Math.floor(ImageManager.iconHeight * (this.bitmap._scale ? this.bitmap._scale : 1)); " +
                    "this.setFrame((index % this._column) * w, Math.floor(index / this._column) * h, w, h); };"
        )
    )
    /**
     * Must match the engine's minified text exactly; it forces the first flag to false whatever
     * process and require are, and leaves the other checks as they were.
     */
    val constructPatches: LinkedHashMap<String, String> = linkedMapOf(
        Pair("var fa=\"object\"===typeof process&&\"function\"===typeof require,ga=\"object\"===typeof window,ia=\"function\"===typeof importScripts,ja=!ga&&!fa&&!ia;",
             "var fa=false,ga=\"object\"===typeof window,ia=\"function\"===typeof importScripts,ja=!ga&&!fa&&!ia;"
    ))
    /**
     * Starts empty, so tyrano content passes through unchanged unless loadPatches adds entries.
     */
    val tyranoPatches: LinkedHashMap<String, String> = linkedMapOf()
    val twinePatches: LinkedHashMap<String, String> = linkedMapOf(
        Pair("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">", ""),
    )

    /**
     * The input stream is read to the end and closed here, so callers must not reuse it. A blank
     * encoding means the bytes are returned untouched; an unknown charset name or a decoding error
     * is caught and also returns the original bytes.
     */
    fun transcodeStream(stream: InputStream): ByteArrayInputStream {
        val bs = stream.readBytes()
        stream.close()
        val encoding = JoiDec.getEncoding(ByteArrayInputStream(bs))
        if(encoding.isNotBlank()){
            Log.d("Encoding", "Detected: $encoding")
            try{
                return ByteArrayInputStream(applyPatches(ByteArrayInputStream(bs).reader(Charset.forName(encoding))
                    .buffered().readText()).toByteArray(Charset.forName(encoding)))
            } catch (e: Exception) {
                Log.d("Patcher", e.stackTraceToString())
                return ByteArrayInputStream(bs)
            }
        } else {
            return ByteArrayInputStream(bs)
        }
    }

    /**
     * An unrecognised type gets a fresh empty map, so applyPatches returns its input unchanged.
     */
    fun getPatches(): LinkedHashMap<String, String> {
        return when(type){
            "rpgmmv" -> rpgmmvPatches
            "rpgmmz" -> rpgmmzPatches
            "tyrano" -> tyranoPatches
            "construct" -> constructPatches
            "html" -> htmlPatches
            "twine" -> twinePatches
            else -> {
                linkedMapOf()
            }
        }
    }

    /**
     * Each key is tried first as a literal substring and replaced everywhere. Only if it is not
     * found literally and carries the "[regex]" prefix is the rest compiled as a pattern, and then
     * "$" and backslashes in the value act as group references and escapes.
     */
    fun applyPatches(s: String): String{
        var str = s
        try{
            for((oldValue, newValue) in getPatches()) {
                if(str.contains(oldValue)){
                    str = str.replace(oldValue, newValue)
                    Log.d("FileResponse", "Found $oldValue")
                } else if(oldValue.startsWith("[regex]")){
                    val regex = oldValue.removePrefix("[regex]").toRegex()
                    if(regex.containsMatchIn(str)){
                        str = regex.replace(str, newValue)
                        Log.d("FileResponse", "Found $oldValue")
                    }
                }
            }
        } catch (e: Exception) {
            // An invalid pattern ends the loop here, so later entries are skipped while those
            // already applied stay in the returned string.
            Log.d("Patcher", "Could not apply the patch. ${e.stackTraceToString()}")
        }
        return str
    }

    /**
     * Expects a JSON object whose optional arrays html, rpgmmz, rpgmmv, construct, tyrano and
     * twine hold objects with key and value. Blank input throws. Malformed JSON, or an element
     * without key or value, throws JSONException, and categories merged before it stay merged.
     */
    fun loadPatches(stream: InputStream){
        val str = stream.reader().buffered().readText()
        if(str.isBlank()){
            throw Exception()
        }
        val htmlArray = if(JSONObject(str).has("html")) JSONObject(str).getJSONArray("html") else JSONArray()
        for(i in 0 until htmlArray.length()){
            val obj = htmlArray.getJSONObject(i)
            // An existing key keeps its place in the order and takes the new value; a new key is
            // appended, so it runs after the built-in entries.
            htmlPatches[obj.getString("key")] = obj.getString("value")
        }

        val rpgmmzArray = if(JSONObject(str).has("rpgmmz")) JSONObject(str).getJSONArray("rpgmmz") else JSONArray()
        for(i in 0 until rpgmmzArray.length()){
            val obj = rpgmmzArray.getJSONObject(i)
            rpgmmzPatches[obj.getString("key")] = obj.getString("value")
        }

        val rpgmmvArray = if(JSONObject(str).has("rpgmmv")) JSONObject(str).getJSONArray("rpgmmv") else JSONArray()
        for(i in 0 until rpgmmvArray.length()){
            val obj = rpgmmvArray.getJSONObject(i)
            rpgmmvPatches[obj.getString("key")] = obj.getString("value")
        }

        val constructArray = if(JSONObject(str).has("construct")) JSONObject(str).getJSONArray("construct") else JSONArray()
        for(i in 0 until constructArray.length()){
            val obj = constructArray.getJSONObject(i)
            constructPatches[obj.getString("key")] = obj.getString("value")
        }

        val tyranoArray = if(JSONObject(str).has("tyrano")) JSONObject(str).getJSONArray("tyrano") else JSONArray()
        for(i in 0 until tyranoArray.length()){
            val obj = tyranoArray.getJSONObject(i)
            tyranoPatches[obj.getString("key")] = obj.getString("value")
        }

        val twineArray = if(JSONObject(str).has("twine")) JSONObject(str).getJSONArray("twine") else JSONArray()
        for(i in 0 until twineArray.length()){
            val obj = twineArray.getJSONObject(i)
            twinePatches[obj.getString("key")] = obj.getString("value")
        }
    }
}
