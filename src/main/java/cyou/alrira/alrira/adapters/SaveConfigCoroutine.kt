package cyou.alrira.alrira.adapters

import java.io.File
import org.json.JSONArray

/**
 * Write failures are printed and swallowed, so callers never learn of them.
 */
internal fun saveConfigCoroutine(configFile: File, jsonArray: JSONArray) {
    try {
        val content = jsonArray.toString(4)
        configFile.writeText(content)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
