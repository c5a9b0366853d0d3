package cyou.alrira.alrira.models

import org.json.JSONObject

/** One entry of an RPG Maker MV/MZ game's plugins.js. */
data class MVPlugin(val name: String, var status: Boolean, val description: String, val parameters: JSONObject)
