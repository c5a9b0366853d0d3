package loader

import config.HtmlSettings
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getBooleanSetting
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Fills the HTML player's settings from the app's settings JSON (the settings screen's keys); a key
 * that is not set keeps the value the player already has.
 */
object SettingsReader {
    private val json = Json { ignoreUnknownKeys = true }

    fun readJson(settings: HtmlSettings, metadata: String?) {
        val saved = json.decodeFromString(Settings.serializer(), metadata ?: return)
        settings.cheats = getBooleanSetting(saved.rpg, "cheats", settings.cheats)
        settings.screenTimeout = saved.app["screenTimeout"]?.intValue ?: settings.screenTimeout
        settings.debug = getBooleanSetting(saved.rpg, "debug", settings.debug)
        settings.copyText = getBooleanSetting(saved.rpg, "copyText", settings.copyText)
        settings.webgl = getBooleanSetting(saved.html, "webgl", settings.webgl)
        settings.uselocalsaves = getBooleanSetting(saved.html, "uselocalsaves", settings.uselocalsaves)
        // Desktop mode: the player then sends a desktop browser's user agent.
        settings.customUserAgent = getBooleanSetting(saved.html, "desktopMode", settings.customUserAgent)
        settings.allowExternalModules = getBooleanSetting(saved.html, "allowExternalModules", settings.allowExternalModules)
        settings.usePIXI6 = getBooleanSetting(saved.rpg, "usePIXI6", settings.usePIXI6)
        settings.updateCoreScript = getBooleanSetting(saved.rpg, "updateCoreScript", settings.updateCoreScript)
        settings.downscaleBitmaps = getBooleanSetting(saved.rpg, "downscaleBitmaps", settings.downscaleBitmaps)
        // WebGL 2 needs the shaders in GLSL ES 3.0 (NwjsApi.transpileToGLSL3).
        settings.transpileEnabled = getBooleanSetting(saved.rpg, "useWebGL2", settings.transpileEnabled)
    }

    /** The same from a game's configuration.json, which SettingsFactory writes in that form. */
    fun readFile(settings: HtmlSettings, file: File) = readJson(settings, file.readText())
}
