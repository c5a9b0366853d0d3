/*
 * Reads the current state of the SettingsFragment's switches and its storage path into a Settings
 * object, then saves it. A Settings object is first loaded, then each section map is overwritten
 * key by key, then the object is saved, and only then does control switch to the main dispatcher
 * for the snackbar. Reading and writing run on the caller's dispatcher.
 */
package cyou.alrira.alrira.fragments

import android.util.Log
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.LogUtils
import app.AppHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stores the switch states in the game's settings, or in the global settings when no game is given.
// The settings key ↔ switch pairing follows the screen's sections, as in SettingsSyncRunnable.
suspend fun `saveSettingsCoroutine`(settingsFragment: SettingsFragment, gameInstance: Game?) {
    // Any exception from loading, writing or saving is only logged, and the snackbar is then
    // skipped.
    try {
        val settings = if (gameInstance == null) {
            AppHelpers.getSettings()
        } else {
            // If the game has no stored settings and load returns null, the global settings are
            // the base, and they are then saved under the game.
            SettingsFactory.load(gameInstance) ?: AppHelpers.getSettings()
        }

        // Only the storage path fills the second PrimitiveData slot; the switches put their
        // Boolean in the third.
        settings.app.put("defFolder", PrimitiveData(null, settingsFragment.storagePath, null))
        // screenOrientationSwitch is also written under "cheats" in the renpy and rpg sections, so
        // this one switch sets the key in three places.
        settings.app.put("cheats", PrimitiveData(null, null, settingsFragment.screenOrientationSwitch.isChecked))
        settings.app.put("lockscreen", PrimitiveData(null, null, settingsFragment.lockSwitch.isChecked))
        settings.app.put("experimental", PrimitiveData(null, null, settingsFragment.fullScreenSwitch.isChecked))
        settings.app.put("contentFilter", PrimitiveData(null, null, settingsFragment.contentFilterSwitch.isChecked))
        // The two content filter keys always hold opposite values. With the switch on,
        // contentFilter is true and contentFilterDisabled is false.
        settings.app.put("contentFilterDisabled", PrimitiveData(null, null, !settingsFragment.contentFilterSwitch.isChecked))

        // The others section takes the three ft switches.
        settings.others.put("diagonalMovement", PrimitiveData(null, null, settingsFragment.ft1Switch.isChecked))
        settings.others.put("hideGamepad", PrimitiveData(null, null, settingsFragment.ft2Switch.isChecked))
        settings.others.put("hapticFeedback", PrimitiveData(null, null, settingsFragment.ft3Switch.isChecked))

        settings.renpy.put("cheats", PrimitiveData(null, null, settingsFragment.screenOrientationSwitch.isChecked))
        settings.renpy.put("renpy_autosave", PrimitiveData(null, null, settingsFragment.fpsSwitch.isChecked))
        settings.renpy.put("renpy_hw_video", PrimitiveData(null, null, settingsFragment.rubyFpsSwitch.isChecked))
        settings.renpy.put("renpy_phonesmallvariant", PrimitiveData(null, null, settingsFragment.showFps3Switch.isChecked))
        settings.renpy.put("renpy_vsync", PrimitiveData(null, null, settingsFragment.fpsMeterSwitch.isChecked))
        settings.renpy.put("renpy_less_memory", PrimitiveData(null, null, settingsFragment.extendedTrackingSwitch.isChecked))
        settings.renpy.put("renpy_less_updates", PrimitiveData(null, null, settingsFragment.doubleBufferSwitch.isChecked))
        // This key is stored negated. With deviceWorkaroundsSwitch checked, renpy_dont_use_gl2 is
        // false.
        settings.renpy.put("renpy_dont_use_gl2", PrimitiveData(null, null, !settingsFragment.deviceWorkaroundsSwitch.isChecked))
        settings.renpy.put("renpy_recompile", PrimitiveData(null, null, settingsFragment.rareBufferFormatSwitch.isChecked))

        // The html section takes five switches whose names don't follow the keys, so each pairing
        // rests only on the line that writes it.
        settings.html.put("uselocalsaves", PrimitiveData(null, null, settingsFragment.threadedOptimizationSwitch.isChecked))
        settings.html.put("webgl", PrimitiveData(null, null, settingsFragment.verticalMarginsSwitch.isChecked))
        settings.html.put("useServer", PrimitiveData(null, null, settingsFragment.rendererSwitch.isChecked))
        settings.html.put("desktopMode", PrimitiveData(null, null, settingsFragment.portraitFontSwitch.isChecked))
        settings.html.put("allowExternalModules", PrimitiveData(null, null, settingsFragment.portraitAssetsSwitch.isChecked))

        // The rpg section holds the most keys. Most switch names differ from their keys, so check
        // each line before moving a switch on the screen.
        settings.rpg.put("debug", PrimitiveData(null, null, settingsFragment.debugSwitch.isChecked))
        settings.rpg.put("smoothScaling", PrimitiveData(null, null, settingsFragment.smoothScalingSwitch.isChecked))
        settings.rpg.put("vsync", PrimitiveData(null, null, settingsFragment.showFpsSwitch.isChecked))
        settings.rpg.put("frameSkip", PrimitiveData(null, null, settingsFragment.tickAdjustSwitch.isChecked))
        settings.rpg.put("solidFonts", PrimitiveData(null, null, settingsFragment.defaultSwitch.isChecked))
        settings.rpg.put("pathCache", PrimitiveData(null, null, settingsFragment.debugMenuSwitch.isChecked))
        settings.rpg.put("prebuiltPathCache", PrimitiveData(null, null, settingsFragment.simpleFontSwitch.isChecked))
        settings.rpg.put("enablePostloadScripts", PrimitiveData(null, null, settingsFragment.blendInvertSwitch.isChecked))
        settings.rpg.put("useRuby18", PrimitiveData(null, null, settingsFragment.immersiveSwitch.isChecked))
        settings.rpg.put("useMiniz", PrimitiveData(null, null, settingsFragment.simpleModeSwitch.isChecked))
        settings.rpg.put("copyText", PrimitiveData(null, null, settingsFragment.ignoreRtpSwitch.isChecked))
        settings.rpg.put("cheats", PrimitiveData(null, null, settingsFragment.screenOrientationSwitch.isChecked))
        settings.rpg.put("updateCoreScript", PrimitiveData(null, null, settingsFragment.bluetoothSwitch.isChecked))
        settings.rpg.put("useWebGL2", PrimitiveData(null, null, settingsFragment.multiplayerModeSwitch.isChecked))
        settings.rpg.put("downscaleBitmaps", PrimitiveData(null, null, settingsFragment.keyboardControlSwitch.isChecked))
        settings.rpg.put("usePIXI6", PrimitiveData(null, null, settingsFragment.clockSwitch.isChecked))
        settings.rpg.put("fastPathEnum", PrimitiveData(null, null, settingsFragment.debugModeSwitch.isChecked))
        // Negation of easyCommSwitch, which is also stored directly under essentials, so
        // the two keys always hold opposite values.
        settings.rpg.put("animateAutotiles", PrimitiveData(null, null, !settingsFragment.easyCommSwitch.isChecked))

        // The essentials section takes four switches, and easyCommSwitch among them also drives
        // animateAutotiles above.
        settings.essentials.put("pokefix", PrimitiveData(null, null, settingsFragment.alternateSimpleModeSwitch.isChecked))
        settings.essentials.put("inorifix", PrimitiveData(null, null, settingsFragment.swipeMenuSwitch.isChecked))
        settings.essentials.put("pokeinput", PrimitiveData(null, null, settingsFragment.hotspotSwitch.isChecked))
        settings.essentials.put("disableautotiles", PrimitiveData(null, null, settingsFragment.easyCommSwitch.isChecked))

        // Only the global case also replaces AlriRa.settings in memory; a per-game save leaves
        // the in-memory global settings as they were.
        if (gameInstance == null) {
            // AlriRa.settings is replaced before the save. If the save throws, memory already
            // holds the new values while the snackbar is skipped.
            AlriRa.settings = settings
            SettingsFactory.save(settings, null)
        } else {
            // The per-game branch passes the game to save, so the global settings file is left
            // untouched.
            SettingsFactory.save(settings, gameInstance)
        }
        // The snackbar shows on the main thread, and only after the save call has returned
        // without throwing.
        withContext(Dispatchers.Main) { settingsFragment.showSettingsSavedSnackbar() }
    } catch (exception: Exception) {
        // CancellationException is an Exception too, so cancelling the coroutine during the save
        // or the withContext call also lands here and is only logged.
        LogUtils.logMessage("Launcher : " + Log.getStackTraceString(exception))
    }
}
