@file:JvmName("ThemeKt")

package cyou.alrira.alrira.models

import cyou.alrira.alrira.AlriRa

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import java.io.File

val Theme.Companion.relativePath: String get() = "/theme.json"

fun Theme.save() {
    val file = File(AlriRa.getDataDirectory().absolutePath + Theme.relativePath)
    file.writeText(Json.encodeToString(this))
}
