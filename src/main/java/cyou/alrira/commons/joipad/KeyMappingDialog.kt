package cyou.alrira.commons.joipad

import java.io.File
import org.json.JSONArray

// Writes the JSON array to the config file, indented by 4 spaces
fun writeConfig(configFile: File, jsonArray: JSONArray) {
    try {
        val jsonContent = jsonArray.toString(4)

        // Write the JSON content to the file
        configFile.writeText(jsonContent, Charsets.UTF_8)
    } catch (e: Exception) {
        // Any failure is only printed, so callers never learn the write failed.
        e.printStackTrace()
    }
}
