/*
 * Swaps the theme config for a new one that keeps the current theme name but uses the picked
 * color, then saves the settings.
 */
package cyou.alrira.alrira.fragments

import app.theme.ThemeResolver
import cyou.alrira.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

suspend fun SettingsFragment.updateThemeColor(
    themeConfig: ThemeManager.ThemeConfig,
    color: Int,
    settings: Ref.ObjectRef<Settings>
) {
    // ThemeResolver turns the picked Int color into a hex string, and the old config's textColor
    // is carried over as secondaryColor.
    val updatedThemeConfig = ThemeManager.ThemeConfig(
        theme = themeConfig.name,
        primaryColor = ThemeResolver.toHexString(color),
        secondaryColor = themeConfig.textColor
    )
    settings.element.themeConfig = updatedThemeConfig
    SettingsFactory.save(settings.element, null)
}
