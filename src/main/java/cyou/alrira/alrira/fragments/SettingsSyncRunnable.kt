package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getBooleanSetting
import cyou.alrira.commons.models.getStringSetting

/**
 * Loads the saved settings into the switches. Owner and context are untyped and cast, so a wrong
 * pairing throws ClassCastException.
 */
class SettingsSyncRunnable(
    val owner: Any?,
    val kind: Int,
    val context: Any?,
) : Runnable {
    override fun run() {
        // A SettingsFragment owner and a Settings context.
        val fragment = owner as SettingsFragment
        val settings = context as Settings
        // The fragment's default fields are read when this runs, not when it is created.
        fragment.enableCheatsSwitch.isChecked = getBooleanSetting(settings.app, "cheats", fragment.defaultCheats)
        fragment.lockSwitch.isChecked = getBooleanSetting(settings.app, "lockscreen", false)
        fragment.experimentalSwitch.isChecked = getBooleanSetting(
            settings.app,
            "experimental",
            "1.20.611-patreon".endsWith("-beta"),
        )
        // Checked unless the "contentFilter" lookup gives false and the "contentFilterDisabled"
        // lookup gives true. Either key alone can turn the filter on.
        fragment.contentFilterSwitch.isChecked = getBooleanSetting(settings.app, "contentFilter", true) or !getBooleanSetting(settings.app, "contentFilterDisabled", false)
        fragment.storagePath = getStringSetting(settings.app, "defFolder", fragment.storagePath)
        fragment.localSaveSwitch.isChecked = getBooleanSetting(settings.html, "uselocalsaves", true)
        fragment.webGLSwitch.isChecked = getBooleanSetting(settings.html, "webgl", fragment.defaultWebGL)
        fragment.useServerSwitch.isChecked = getBooleanSetting(settings.html, "useServer", false)
        fragment.desktopModeSwitch.isChecked = getBooleanSetting(settings.html, "desktopMode", false)
        fragment.allowExternalModulesSwitch.isChecked = getBooleanSetting(settings.html, "allowExternalModules", false)
        fragment.autosaveSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_autosave", false)
        fragment.hwVideoSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_hw_video", false)
        fragment.phonesmallvariantSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_phonesmallvariant", false)
        fragment.renpyVSYNCSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_vsync", false)
        fragment.renpyLessMemorySwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_less_memory", false)
        fragment.renpyLessUpdatesSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_less_updates", false)
        // Inverted: the switch shows the negation of the "renpy_dont_use_gl2" lookup, so false
        // gives a checked switch.
        fragment.disableModelBasedRenderingSwitch.isChecked = !getBooleanSetting(settings.renpy, "renpy_dont_use_gl2", false)
        fragment.recompileScriptsSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_recompile", false)
        fragment.useRuby18Switch.isChecked = getBooleanSetting(settings.rpg, "useRuby18", fragment.defaultUseRuby18)
        fragment.useMinizSwitch.isChecked = getBooleanSetting(settings.rpg, "useMiniz", false)
        fragment.smoothScalingSwitch.isChecked = getBooleanSetting(settings.rpg, "smoothScaling", fragment.defaultSmoothScaling)
        fragment.vsyncSwitch.isChecked = getBooleanSetting(settings.rpg, "vsync", false)
        fragment.frameSkipSwitch.isChecked = getBooleanSetting(settings.rpg, "frameSkip", false)
        fragment.solidFontsSwitch.isChecked = getBooleanSetting(settings.rpg, "solidFonts", false)
        fragment.pathCacheSwitch.isChecked = getBooleanSetting(settings.rpg, "pathCache", false)
        fragment.prebuiltPathCacheSwitch.isChecked = getBooleanSetting(settings.rpg, "prebuiltPathCache", fragment.defaultPrebuiltPathCache)
        fragment.enablePostloadScriptsSwitch.isChecked = getBooleanSetting(settings.rpg, "enablePostloadScripts", fragment.defaultEnablePostloadScripts)
        fragment.debugSwitch.isChecked = getBooleanSetting(settings.rpg, "debug", false)
        fragment.copyTextToClipboardSwitch.isChecked = getBooleanSetting(settings.rpg, "copyText", false)
        fragment.updateCoreScriptSwitch.isChecked = getBooleanSetting(settings.rpg, "updateCoreScript", false)
        fragment.useWebGL2Switch.isChecked = getBooleanSetting(settings.rpg, "useWebGL2", false)
        fragment.downscaleBitmapsSwitch.isChecked = getBooleanSetting(settings.rpg, "downscaleBitmaps", fragment.defaultDownscaleBitmaps)
        fragment.usePIXI6Switch.isChecked = getBooleanSetting(settings.rpg, "usePIXI6", false)
        fragment.fastPathEnumSwitch.isChecked = getBooleanSetting(settings.rpg, "fastPathEnum", fragment.defaultFastPathEnum)
        fragment.pokefixSwitch.isChecked = getBooleanSetting(settings.essentials, "pokefix", fragment.defaultPokefix)
        fragment.inorifixSwitch.isChecked = getBooleanSetting(settings.essentials, "inorifix", fragment.defaultInorifix)
        fragment.pokeinputSwitch.isChecked = getBooleanSetting(settings.essentials, "pokeinput", false)
        fragment.disableautotilesSwitch.isChecked = getBooleanSetting(settings.essentials, "disableautotiles", fragment.defaultDisableAutotiles)
        fragment.diagonalMovementSwitch.isChecked = getBooleanSetting(settings.others, "diagonalMovement", false)
        fragment.hideGamepadSwitch.isChecked = getBooleanSetting(settings.others, "hideGamepad", false)
        fragment.hapticFeedbackSwitch.isChecked = getBooleanSetting(settings.others, "hapticFeedback", false)
    }
}
