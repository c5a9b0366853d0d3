package cyou.alrira.alrira.utilities

import android.util.Log

import cyou.alrira.alrira.AlriRa

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import java.io.File

fun saveString(string: String) {
    Log.d("AlriRa", "GDPR Consent String  = $string")
    try {
        val f = File(AlriRa.applicationContext.dataDir.absolutePath + "/gdpr.json")
        f.writeText(Json.encodeToString(GDPRString(string)))
    } catch (e: Exception) {
        Log.d("AlriRa", Log.getStackTraceString(e))
    }
}
