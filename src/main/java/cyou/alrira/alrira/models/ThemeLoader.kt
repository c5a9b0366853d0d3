package cyou.alrira.alrira.models

import androidx.annotation.ColorInt

import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R

import io.paperdb.Paper

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import java.io.File

object ThemeLoader {
    fun load(): Theme {
        val resources = AlriRa.getAppContext().resources

        @ColorInt val defaultBackground = resources.getColor(R.color.colorBackgroundDark)

        @ColorInt val defaultAccent = resources.getColor(R.color.colorGrey)

        val file = File(AlriRa.getDataDirectory().absolutePath + Theme.relativePath)

        return when {
            file.exists() -> try {
                Json.decodeFromString<Theme>(file.readText())
            } catch (e: Exception) {
                Theme(defaultBackground, defaultAccent)
            }

            Paper.book().contains("theme") -> {
                val pair: Pair<Int, Int> =
                    Paper.book().read("theme", Pair(defaultBackground, defaultAccent))

                Theme(pair.first, pair.second)
            }

            else -> {
                Theme(defaultBackground, defaultAccent)
            }
        }
    }
}
