package cyou.alrira.commons.models

import cyou.alrira.commons.theme.ThemeManager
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
