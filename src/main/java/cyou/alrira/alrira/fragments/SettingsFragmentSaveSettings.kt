package cyou.alrira.alrira.fragments

import android.util.Log
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.GameUtils
import app.AppHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stores the switch states in the game's settings, or in the global settings when no game is given
suspend fun `saveSettingsCoroutine`(settingsFragment: SettingsFragment, gameInstance: Game?) {
    // Any exception from loading, writing or saving is only logged, and SaveSettingsBlock is then
    // skipped.
    try {
        val settings = if (gameInstance == null) {
            AppHelpers.getSettings()
        } else {
            // A game with no stored settings starts from the global settings, so saving it turns
            // those values into the game's own.
            SettingsFactory.load(gameInstance) ?: AppHelpers.getSettings()
        }

        settings.app.put("defFolder", androidx.work.C.h0(settingsFragment.storagePath))
        // The single cheats switch is written to the app, renpy and rpg sections (also below), so
        // all three always hold the same value.
        settings.app.put("cheats", androidx.work.C.i0(settingsFragment.enableCheatsSwitch.isChecked))
        settings.app.put("lockscreen", androidx.work.C.i0(settingsFragment.lockSwitch.isChecked))
        settings.app.put("experimental", androidx.work.C.i0(settingsFragment.experimentalSwitch.isChecked))
        settings.app.put("contentFilter", androidx.work.C.i0(settingsFragment.getContentFilterSwitch().isChecked))
        // contentFilterDisabled is always written as the inverse of contentFilter; changing only
        // one of them would leave the two keys contradicting each other.
        settings.app.put("contentFilterDisabled", androidx.work.C.i0(!settingsFragment.getContentFilterSwitch().isChecked))

        settings.others.put("diagonalMovement", androidx.work.C.i0(settingsFragment.diagonalMovementSwitch.isChecked))
        settings.others.put("hideGamepad", androidx.work.C.i0(settingsFragment.hideGamepadSwitch.isChecked))
        settings.others.put("hapticFeedback", androidx.work.C.i0(settingsFragment.hapticFeedbackSwitch.isChecked))

        settings.renpy.put("cheats", androidx.work.C.i0(settingsFragment.enableCheatsSwitch.isChecked))
        settings.renpy.put("renpy_autosave", androidx.work.C.i0(settingsFragment.autosaveSwitch.isChecked))
        settings.renpy.put("renpy_hw_video", androidx.work.C.i0(settingsFragment.hwVideoSwitch.isChecked))
        settings.renpy.put("renpy_phonesmallvariant", androidx.work.C.i0(settingsFragment.phonesmallvariantSwitch.isChecked))
        settings.renpy.put("renpy_vsync", androidx.work.C.i0(settingsFragment.renpyVSYNCSwitch.isChecked))
        settings.renpy.put("renpy_less_memory", androidx.work.C.i0(settingsFragment.renpyLessMemorySwitch.isChecked))
        settings.renpy.put("renpy_less_updates", androidx.work.C.i0(settingsFragment.renpyLessUpdatesSwitch.isChecked))
        // Stored as the negation of the switch: a checked switch writes the opposite value under
        // renpy_dont_use_gl2.
        settings.renpy.put("renpy_dont_use_gl2", androidx.work.C.i0(!settingsFragment.disableModelBasedRenderingSwitch.isChecked))
        settings.renpy.put("renpy_recompile", androidx.work.C.i0(settingsFragment.recompileScriptsSwitch.isChecked))

        settings.html.put("uselocalsaves", androidx.work.C.i0(settingsFragment.localSaveSwitch.isChecked))
        settings.html.put("webgl", androidx.work.C.i0(settingsFragment.webGLSwitch.isChecked))
        settings.html.put("useServer", androidx.work.C.i0(settingsFragment.useServerSwitch.isChecked))
        settings.html.put("desktopMode", androidx.work.C.i0(settingsFragment.desktopModeSwitch.isChecked))
        settings.html.put("allowExternalModules", androidx.work.C.i0(settingsFragment.allowExternalModulesSwitch.isChecked))

        settings.rpg.put("debug", androidx.work.C.i0(settingsFragment.debugSwitch.isChecked))
        settings.rpg.put("smoothScaling", androidx.work.C.i0(settingsFragment.smoothScalingSwitch.isChecked))
        settings.rpg.put("vsync", androidx.work.C.i0(settingsFragment.vsyncSwitch.isChecked))
        settings.rpg.put("frameSkip", androidx.work.C.i0(settingsFragment.frameSkipSwitch.isChecked))
        settings.rpg.put("solidFonts", androidx.work.C.i0(settingsFragment.solidFontsSwitch.isChecked))
        settings.rpg.put("pathCache", androidx.work.C.i0(settingsFragment.pathCacheSwitch.isChecked))
        settings.rpg.put("prebuiltPathCache", androidx.work.C.i0(settingsFragment.prebuiltPathCacheSwitch.isChecked))
        settings.rpg.put("enablePostloadScripts", androidx.work.C.i0(settingsFragment.enablePostloadScriptsSwitch.isChecked))
        settings.rpg.put("useRuby18", androidx.work.C.i0(settingsFragment.useRuby18Switch.isChecked))
        settings.rpg.put("useMiniz", androidx.work.C.i0(settingsFragment.useMinizSwitch.isChecked))
        settings.rpg.put("copyText", androidx.work.C.i0(settingsFragment.copyTextToClipboardSwitch.isChecked))
        settings.rpg.put("cheats", androidx.work.C.i0(settingsFragment.enableCheatsSwitch.isChecked))
        settings.rpg.put("updateCoreScript", androidx.work.C.i0(settingsFragment.updateCoreScriptSwitch.isChecked))
        settings.rpg.put("useWebGL2", androidx.work.C.i0(settingsFragment.useWebGL2Switch.isChecked))
        settings.rpg.put("downscaleBitmaps", androidx.work.C.i0(settingsFragment.downscaleBitmapsSwitch.isChecked))
        settings.rpg.put("usePIXI6", androidx.work.C.i0(settingsFragment.usePIXI6Switch.isChecked))
        settings.rpg.put("fastPathEnum", androidx.work.C.i0(settingsFragment.fastPathEnumSwitch.isChecked))
        // Negation of disableautotilesSwitch, which is also stored directly under essentials, so
        // the two keys always hold opposite values.
        settings.rpg.put("animateAutotiles", androidx.work.C.i0(!settingsFragment.disableautotilesSwitch.isChecked))

        settings.essentials.put("pokefix", androidx.work.C.i0(settingsFragment.pokefixSwitch.isChecked))
        settings.essentials.put("inorifix", androidx.work.C.i0(settingsFragment.inorifixSwitch.isChecked))
        settings.essentials.put("pokeinput", androidx.work.C.i0(settingsFragment.pokeinputSwitch.isChecked))
        settings.essentials.put("disableautotiles", androidx.work.C.i0(settingsFragment.disableautotilesSwitch.isChecked))

        // Only the global case also replaces AlriRa.settings in memory; a per-game save leaves
        // the in-memory global settings as they were.
        if (gameInstance == null) {
            AlriRa.settings = settings
            SettingsFactory.save(settings, null)
        } else {
            SettingsFactory.save(settings, gameInstance)
        }
        // SaveSettingsBlock runs on the main thread, and only after the save call has returned
        // without throwing.
        withContext(Dispatchers.Main, SaveSettingsBlock(settingsFragment))
    } catch (exception: Exception) {
        GameUtils.logMessage("Launcher : " + Log.getStackTraceString(exception))
    }
}
