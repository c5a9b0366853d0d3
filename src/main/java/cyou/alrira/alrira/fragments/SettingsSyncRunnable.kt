package cyou.alrira.alrira.fragments

import android.content.Context
import com.fasterxml.jackson.annotation.I_2
import cyou.alrira.commons.models.Settings
import kotlin.jvm.internal.Ref

/**
 * Runs one of two jobs chosen by kind. Owner and context are untyped and cast per kind, so a wrong
 * pairing throws ClassCastException.
 */
class SettingsSyncRunnable(
    val owner: Any?,
    val kind: Int,
    val context: Any?,
) : Runnable {
    override fun run() {
        // Kind 0 shows the title dialog; any other kind loads the saved settings into the switches
        if (kind == 0) {
            LauncherFragment.ShowTitleDialogWithIntent3.dismissAndShowInfo(owner as Ref.ObjectRef<*>, context as Context)
            // Returning here keeps the SettingsFragment and Settings casts below from running on
            // kind 0 arguments.
            return
        }
        // Any non-zero kind needs a SettingsFragment owner and a Settings context.
        val fragment = owner as SettingsFragment
        val settings = context as Settings
        // The fragment's default fields are read when this runs, not when it is created.
        fragment.enableCheatsSwitch.isChecked = I_2.o(settings.app, "cheats", fragment.defaultCheats)
        fragment.lockSwitch.isChecked = I_2.o(settings.app, "lockscreen", false)
        fragment.experimentalSwitch.isChecked = I_2.o(
            settings.app,
            "experimental",
            "1.20.611-patreon".endsWith("-beta"),
        )
        // Checked unless the "contentFilter" lookup gives false and the "contentFilterDisabled"
        // lookup gives true. Either key alone can turn the filter on.
        fragment.contentFilterSwitch.isChecked = I_2.o(settings.app, "contentFilter", true) or !I_2.o(settings.app, "contentFilterDisabled", false)
        fragment.storagePath = I_2.t(settings.app, "defFolder", fragment.storagePath)
        fragment.localSaveSwitch.isChecked = I_2.o(settings.html, "uselocalsaves", true)
        fragment.webGLSwitch.isChecked = I_2.o(settings.html, "webgl", fragment.defaultWebGL)
        fragment.useServerSwitch.isChecked = I_2.o(settings.html, "useServer", false)
        fragment.desktopModeSwitch.isChecked = I_2.o(settings.html, "desktopMode", false)
        fragment.allowExternalModulesSwitch.isChecked = I_2.o(settings.html, "allowExternalModules", false)
        fragment.autosaveSwitch.isChecked = I_2.o(settings.renpy, "renpy_autosave", false)
        fragment.hwVideoSwitch.isChecked = I_2.o(settings.renpy, "renpy_hw_video", false)
        fragment.phonesmallvariantSwitch.isChecked = I_2.o(settings.renpy, "renpy_phonesmallvariant", false)
        fragment.renpyVSYNCSwitch.isChecked = I_2.o(settings.renpy, "renpy_vsync", false)
        fragment.renpyLessMemorySwitch.isChecked = I_2.o(settings.renpy, "renpy_less_memory", false)
        fragment.renpyLessUpdatesSwitch.isChecked = I_2.o(settings.renpy, "renpy_less_updates", false)
        // Inverted: the switch shows the negation of the "renpy_dont_use_gl2" lookup, so false
        // gives a checked switch.
        fragment.disableModelBasedRenderingSwitch.isChecked = !I_2.o(settings.renpy, "renpy_dont_use_gl2", false)
        fragment.recompileScriptsSwitch.isChecked = I_2.o(settings.renpy, "renpy_recompile", false)
        fragment.useRuby18Switch.isChecked = I_2.o(settings.rpg, "useRuby18", fragment.defaultUseRuby18)
        fragment.useMinizSwitch.isChecked = I_2.o(settings.rpg, "useMiniz", false)
        fragment.smoothScalingSwitch.isChecked = I_2.o(settings.rpg, "smoothScaling", fragment.defaultSmoothScaling)
        fragment.vsyncSwitch.isChecked = I_2.o(settings.rpg, "vsync", false)
        fragment.frameSkipSwitch.isChecked = I_2.o(settings.rpg, "frameSkip", false)
        fragment.solidFontsSwitch.isChecked = I_2.o(settings.rpg, "solidFonts", false)
        fragment.pathCacheSwitch.isChecked = I_2.o(settings.rpg, "pathCache", false)
        fragment.prebuiltPathCacheSwitch.isChecked = I_2.o(settings.rpg, "prebuiltPathCache", fragment.defaultPrebuiltPathCache)
        fragment.enablePostloadScriptsSwitch.isChecked = I_2.o(settings.rpg, "enablePostloadScripts", fragment.defaultEnablePostloadScripts)
        fragment.debugSwitch.isChecked = I_2.o(settings.rpg, "debug", false)
        fragment.copyTextToClipboardSwitch.isChecked = I_2.o(settings.rpg, "copyText", false)
        fragment.updateCoreScriptSwitch.isChecked = I_2.o(settings.rpg, "updateCoreScript", false)
        fragment.useWebGL2Switch.isChecked = I_2.o(settings.rpg, "useWebGL2", false)
        fragment.downscaleBitmapsSwitch.isChecked = I_2.o(settings.rpg, "downscaleBitmaps", fragment.defaultDownscaleBitmaps)
        fragment.usePIXI6Switch.isChecked = I_2.o(settings.rpg, "usePIXI6", false)
        fragment.fastPathEnumSwitch.isChecked = I_2.o(settings.rpg, "fastPathEnum", fragment.defaultFastPathEnum)
        fragment.pokefixSwitch.isChecked = I_2.o(settings.essentials, "pokefix", fragment.defaultPokefix)
        fragment.inorifixSwitch.isChecked = I_2.o(settings.essentials, "inorifix", fragment.defaultInorifix)
        fragment.pokeinputSwitch.isChecked = I_2.o(settings.essentials, "pokeinput", false)
        fragment.disableautotilesSwitch.isChecked = I_2.o(settings.essentials, "disableautotiles", fragment.defaultDisableAutotiles)
        fragment.diagonalMovementSwitch.isChecked = I_2.o(settings.others, "diagonalMovement", false)
        fragment.hideGamepadSwitch.isChecked = I_2.o(settings.others, "hideGamepad", false)
        fragment.hapticFeedbackSwitch.isChecked = I_2.o(settings.others, "hapticFeedback", false)
    }
}
