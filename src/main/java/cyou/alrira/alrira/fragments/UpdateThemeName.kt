package cyou.alrira.alrira.fragments

import app.theme.ThemeResolver
import cyou.alrira.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

/**
 * An index past the end selects the last theme. The action color comes from the fragment's
 * themeColor, and the text color is reset to 000000.
 */
suspend fun SettingsFragment.updateThemeName(
    themeList: List<String>,
    index: Int,
    settings: Ref.ObjectRef<Settings>
) {
    // Create a ThemeConfig instance with the updated values
    val updatedThemeConfig = ThemeManager.ThemeConfig(
        theme = themeList[Math.min(index, themeList.size - 1)],
        primaryColor = ThemeResolver.toHexString(this.themeColor),
        secondaryColor = "000000"
    )
    // Assign the updated ThemeConfig instance to the themeConfig property
    settings.element.themeConfig = updatedThemeConfig
    SettingsFactory.save(settings.element, null)
}
