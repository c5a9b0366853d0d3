package cyou.alrira.alrira.fragments

import app.theme.ThemeResolver
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.theme.ThemeManager
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

private suspend fun SettingsFragment.updateThemeColor(
    themeConfig: ThemeManager.ThemeConfig,
    color: Int,
    settings: Ref.ObjectRef<Settings?>
) {
    // Builds a new config rather than changing the given one. Only actionColor changes, while the
    // name and text color carry over.
    val updatedThemeConfig = ThemeManager.ThemeConfig(
        name = themeConfig.name,
        actionColor = ThemeResolver.toHexString(color),
        textColor = themeConfig.textColor
    )
    settings.element!!.themeConfig = updatedThemeConfig
    SettingsFactory.save(settings.element!!, null)
}
