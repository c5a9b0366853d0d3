package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.SettingsFactory
import kotlinx.serialization.json.JsonPrimitive

    /**
     * Saves the layout mode's enum name under "layoutMode" in app settings. A failure is only
     * printed, and no error is shown.
     */
    internal class SaveLayoutModeCoroutine(private val tmpLayout: LauncherFragment.LayoutMode) {
        suspend operator fun invoke() {
            try {
                val settings: Settings = AlriRa.getSettings()
                settings.app["layoutMode"] = JsonPrimitive(tmpLayout.name)
                SettingsFactory.save(settings, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
