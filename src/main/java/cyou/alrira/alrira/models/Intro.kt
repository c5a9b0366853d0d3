package cyou.alrira.alrira.models

import app.AppHelpers
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** Whether the intro slides were finished; IntroLoader reads it back. */
@Serializable
data class Intro(val done: Boolean)

val Intro.Companion.relativePath: String get() = "/intro.json"

fun Intro.save() {
    val file = File(AppHelpers.getConfigurationDir().absolutePath + Intro.relativePath)
    file.writeText(Json.encodeToString(Intro.serializer(), this))
}
