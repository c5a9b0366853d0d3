/*
 * Saves the given layout mode's name under the "layoutMode" key of the app settings as
 * PrimitiveData, then persists the settings through SettingsFactory. Any exception is printed and
 * the saved layout is left unchanged.
 */
package cyou.alrira.alrira.fragments

import app.AppHelpers
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.SettingsFactory

    internal class SaveLayoutModeCoroutine(private val tmpLayout: LauncherFragment.LayoutMode) {
        suspend operator fun invoke() {
            try {
                val settings: Settings = AppHelpers.getSettings()
                settings.app["layoutMode"] = PrimitiveData(null, tmpLayout.name, null)
                SettingsFactory.save(settings, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
