package cyou.alrira.alrira.adapters

import java.io.File
import org.json.JSONArray

/**
 * Write failures are printed and reported as false.
 */
internal fun saveConfigCoroutine(configFile: File, jsonArray: JSONArray): Boolean {
    try {
        val content = jsonArray.toString(4)
        configFile.writeText(content)
        return true
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}
