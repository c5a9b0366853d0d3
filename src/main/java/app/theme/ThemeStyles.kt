/*
 * Maps a theme name to a base style resource: fixed names map directly, "system" and "wallpaper"
 * follow the device night mode, and null or unknown names get the dark style.
 */
package app.theme

import android.app.Activity
import android.content.res.Configuration

import cyou.joiplay.commons.R

object ThemeStyles {
    
    fun resolveStyle(context: Activity, themeName: String?): Int {
        return when (themeName) {
            "default" -> R.style.YouTheme_Dark
            "day" -> R.style.YouTheme_Light
            "night" -> R.style.YouTheme_Dark
            "amoled" -> R.style.YouTheme_Amoled
            "system" -> {
                // Only UI_MODE_NIGHT_NO selects the light style, and night mode on or undefined
                // selects dark; the wallpaper branch below applies the same rule.
                val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                if (uiMode == Configuration.UI_MODE_NIGHT_NO) {
                    R.style.YouTheme_Light
                } else {
                    R.style.YouTheme_Dark
                }
            }
            "wallpaper" -> {
                val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                if (uiMode == Configuration.UI_MODE_NIGHT_NO) {
                    R.style.YouTheme_Light
                } else {
                    R.style.YouTheme_Dark
                }
            }
            else -> R.style.YouTheme_Dark
        }
    }
}
