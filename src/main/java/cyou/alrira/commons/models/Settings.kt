package cyou.alrira.commons.models

import cyou.joiplay.commons.theme.ThemeManager
import java.io.Serializable

/**
 * Supports both kotlinx and Java serialization. Kotlinx fills missing keys with the defaults; Java
 * serialization needs the map values and the theme config to be serializable too.
 */
@kotlinx.serialization.Serializable
data class Settings(
    val app: MutableMap<String, PrimitiveData> = mutableMapOf(),
    var themeConfig: ThemeManager.ThemeConfig? = ThemeManager.ThemeConfig(),
    val gamepad: MutableMap<String, PrimitiveData> = mutableMapOf(),
    val renpy: MutableMap<String, PrimitiveData> = mutableMapOf(),
    val html: MutableMap<String, PrimitiveData> = mutableMapOf(),
    val rpg: MutableMap<String, PrimitiveData> = mutableMapOf(),
    val essentials: MutableMap<String, PrimitiveData> = mutableMapOf(),
    val ruffle: MutableMap<String, PrimitiveData> = mutableMapOf(),
    val others: MutableMap<String, PrimitiveData> = mutableMapOf(),
) : Serializable

/** The text stored under key in a settings map, or default when it has none. */
fun getStringSetting(map: Map<String, PrimitiveData>, key: String, default: String): String =
    map[key]?.stringValue ?: default

/** The switch stored under key in a settings map, or default when it has none. */
fun getBooleanSetting(map: Map<String, PrimitiveData>, key: String, default: Boolean): Boolean =
    map[key]?.booleanValue ?: default
