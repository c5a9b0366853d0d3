/*
 * Copies stored settings into the widgets of a SettingsFragment: one switch per setting, plus the
 * storage path string. Each assignment reads one key from one section of the Settings object
 * through getBooleanSetting or getStringSetting. The fallback for a missing key is either a
 * literal or a default held on the fragment. Nothing is written back, so the lines are
 * independent. When tracing which setting a switch shows, go by the key in its line, not by the
 * switch's name.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getBooleanSetting
import cyou.alrira.commons.models.getStringSetting

/**
 * Loads the saved settings into the switches. Owner and context are untyped and cast, so a wrong
 * pairing throws ClassCastException. The settings key ↔ switch pairing follows the screen's
 * sections: app (and useRuby18) in the first, renpy, html, rpg, essentials, others in the next five.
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
        fragment.screenOrientationSwitch.isChecked = getBooleanSetting(settings.app, "cheats", fragment.defaultCheats)
        fragment.lockSwitch.isChecked = getBooleanSetting(settings.app, "lockscreen", false)
        // The fallback compares a fixed literal with the "-beta" suffix. That literal does not end
        // in "-beta", so a missing key gives false.
        fragment.fullScreenSwitch.isChecked = getBooleanSetting(
            settings.app,
            "experimental",
            "1.20.611-patreon".endsWith("-beta"),
        )
        // The switch is on unless contentFilter is false and contentFilterDisabled is true. For
        // example, false and false gives true, false and true gives false, and missing keys give
        // true.
        fragment.contentFilterSwitch.isChecked = getBooleanSetting(settings.app, "contentFilter", true) or !getBooleanSetting(settings.app, "contentFilterDisabled", false)
        // The fallback is the fragment's current storagePath, so a missing key leaves the path
        // unchanged.
        fragment.storagePath = getStringSetting(settings.app, "defFolder", fragment.storagePath)
        fragment.threadedOptimizationSwitch.isChecked = getBooleanSetting(settings.html, "uselocalsaves", true)
        fragment.verticalMarginsSwitch.isChecked = getBooleanSetting(settings.html, "webgl", fragment.defaultWebGL)
        fragment.rendererSwitch.isChecked = getBooleanSetting(settings.html, "useServer", false)
        fragment.portraitFontSwitch.isChecked = getBooleanSetting(settings.html, "desktopMode", false)
        fragment.portraitAssetsSwitch.isChecked = getBooleanSetting(settings.html, "allowExternalModules", false)
        // The renpy section fills seven switches in turn.
        fragment.fpsSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_autosave", false)
        fragment.rubyFpsSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_hw_video", false)
        fragment.showFps3Switch.isChecked = getBooleanSetting(settings.renpy, "renpy_phonesmallvariant", false)
        fragment.fpsMeterSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_vsync", false)
        fragment.extendedTrackingSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_less_memory", false)
        fragment.doubleBufferSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_less_updates", false)
        // This value is inverted: the switch is on when renpy_dont_use_gl2 is false or missing.
        fragment.deviceWorkaroundsSwitch.isChecked = !getBooleanSetting(settings.renpy, "renpy_dont_use_gl2", false)
        fragment.rareBufferFormatSwitch.isChecked = getBooleanSetting(settings.renpy, "renpy_recompile", false)
        // Fallbacks read from fragment fields such as defaultUseRuby18 are only correct if those
        // fields are set before run is called.
        fragment.immersiveSwitch.isChecked = getBooleanSetting(settings.rpg, "useRuby18", fragment.defaultUseRuby18)
        fragment.simpleModeSwitch.isChecked = getBooleanSetting(settings.rpg, "useMiniz", false)
        fragment.smoothScalingSwitch.isChecked = getBooleanSetting(settings.rpg, "smoothScaling", fragment.defaultSmoothScaling)
        fragment.showFpsSwitch.isChecked = getBooleanSetting(settings.rpg, "vsync", false)
        fragment.tickAdjustSwitch.isChecked = getBooleanSetting(settings.rpg, "frameSkip", false)
        fragment.defaultSwitch.isChecked = getBooleanSetting(settings.rpg, "solidFonts", false)
        fragment.debugMenuSwitch.isChecked = getBooleanSetting(settings.rpg, "pathCache", false)
        fragment.simpleFontSwitch.isChecked = getBooleanSetting(settings.rpg, "prebuiltPathCache", fragment.defaultPrebuiltPathCache)
        fragment.blendInvertSwitch.isChecked = getBooleanSetting(settings.rpg, "enablePostloadScripts", fragment.defaultEnablePostloadScripts)
        fragment.debugSwitch.isChecked = getBooleanSetting(settings.rpg, "debug", false)
        fragment.ignoreRtpSwitch.isChecked = getBooleanSetting(settings.rpg, "copyText", false)
        fragment.bluetoothSwitch.isChecked = getBooleanSetting(settings.rpg, "updateCoreScript", false)
        fragment.multiplayerModeSwitch.isChecked = getBooleanSetting(settings.rpg, "useWebGL2", false)
        fragment.keyboardControlSwitch.isChecked = getBooleanSetting(settings.rpg, "downscaleBitmaps", fragment.defaultDownscaleBitmaps)
        fragment.clockSwitch.isChecked = getBooleanSetting(settings.rpg, "usePIXI6", false)
        fragment.debugModeSwitch.isChecked = getBooleanSetting(settings.rpg, "fastPathEnum", fragment.defaultFastPathEnum)
        // The essentials section uses fragment defaults for three of its four keys.
        fragment.alternateSimpleModeSwitch.isChecked = getBooleanSetting(settings.essentials, "pokefix", fragment.defaultPokefix)
        fragment.swipeMenuSwitch.isChecked = getBooleanSetting(settings.essentials, "inorifix", fragment.defaultInorifix)
        fragment.hotspotSwitch.isChecked = getBooleanSetting(settings.essentials, "pokeinput", false)
        fragment.easyCommSwitch.isChecked = getBooleanSetting(settings.essentials, "disableautotiles", fragment.defaultDisableAutotiles)
        // The others section fills the last three switches, and all of them default to false.
        fragment.ft1Switch.isChecked = getBooleanSetting(settings.others, "diagonalMovement", false)
        fragment.ft2Switch.isChecked = getBooleanSetting(settings.others, "hideGamepad", false)
        fragment.ft3Switch.isChecked = getBooleanSetting(settings.others, "hapticFeedback", false)
    }
}
