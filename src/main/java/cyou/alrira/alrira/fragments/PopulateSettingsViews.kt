/*
 * Fills the settings screen's buttons with labels for the Settings held in the shared ref, after
 * applySettings(currentGame) has run. Stored strings are turned into display labels through
 * parallel key and value lists. Any exception in the sequence is logged rather than thrown, so
 * buttons after the failing step keep their old text.
 */
package cyou.alrira.alrira.fragments

import android.util.Log
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getStringSetting
import cyou.alrira.alrira.utilities.LogUtils
import kotlin.jvm.internal.Ref

suspend fun SettingsFragment.populateSettingsViews(
    themeMap: Map<String, String>,
    settings: Ref.ObjectRef<Settings>,
    themeNames: List<String>,
    timeoutKeys: List<String>,
    timeoutValues: List<Int>,
    verticalScreenAlignmentKeys: List<String>,
    verticalScreenAlignmentValues: List<String>,
    rendererKeys: List<String>,
    rendererValues: List<String>,
    qualityKeys: List<String>,
    qualityValues: List<String>,
    scaleModeKeys: List<String>,
    scaleModeValues: List<String>,
    letterboxKeys: List<String>,
    letterboxValues: List<String>,
    loadBehaviorKeys: List<String>,
    loadBehaviorValues: List<String>
) {
    try {
        // Runs first, so an exception here skips every label below.
        applySettings(currentGame)

        // A null themeConfig, or a name missing from themeMap, falls back to the first entry of
        // themeNames.
        themeButton.text = themeMap[settings.element.themeConfig?.name]
            ?: themeNames[0]
        // This lookup runs the other way: the stored int is found in timeoutValues and the label
        // is read from timeoutKeys at the same index. A missing setting counts as 0.
        screenTimeoutButton.text = timeoutKeys[timeoutValues.indexOf(settings.element.app["screenTimeout"]?.intValue ?: 0)]

        windowSizeButton.text =
            getStringSetting(settings.element.rpg, "windowSize", "640x480")
        fontScaleButton.text = getStringSetting(settings.element.rpg, "fontScale", "0.75")
        speedUpButton.text = getStringSetting(settings.element.rpg, "speedUp", "1")
        // Each lookup below finds the stored string in the keys list and takes the label at the
        // same index in the values list. A string that is not among the keys gives index -1, which
        // throws and jumps to the catch.
        verticalScreenAlignButton.text =
            verticalScreenAlignmentValues[verticalScreenAlignmentKeys.indexOf(
                getStringSetting(settings.element.rpg, "verticalScreenAlign", "top-center")
            )]

        ruffleRendererButton.text = rendererValues[rendererKeys.indexOf(
            getStringSetting(
                settings.element.ruffle, "backend", "opengl"
            )
        )]

        ruffleQualityButton.text = qualityValues[qualityKeys.indexOf(
            getStringSetting(
                settings.element.ruffle, "quality", "high"
            )
        )]

        ruffleScaleModeButton.text = scaleModeValues[scaleModeKeys.indexOf(
            getStringSetting(
                settings.element.ruffle, "scaleMode", "showall"
            )
        )]

        ruffleLetterboxButton.text = letterboxValues[letterboxKeys.indexOf(
            getStringSetting(
                settings.element.ruffle, "letterbox", "on"
            )
        )]

        ruffleLoadBehaviorButton.text = loadBehaviorValues[loadBehaviorKeys.indexOf(
            getStringSetting(
                settings.element.ruffle, "loadBehavior", "streaming"
            )
        )]
    } catch (e: Exception) {
        LogUtils.logMessage("Launcher : " + Log.getStackTraceString(e))
    }
}
