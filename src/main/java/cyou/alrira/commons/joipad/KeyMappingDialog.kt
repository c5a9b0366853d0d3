package cyou.alrira.commons.joipad

import java.io.File
import org.json.JSONArray

// Writes the JSON array to the config file, indented by 4 spaces
fun writeConfig(configFile: File, jsonArray: JSONArray): Boolean {
    try {
        val jsonContent = jsonArray.toString(4)

        // Write the JSON content to the file
        configFile.writeText(jsonContent, Charsets.UTF_8)
        return true
    } catch (e: Exception) {
        // Any failure is printed and reported to the caller as false.
        e.printStackTrace()
        return false
    }
}
