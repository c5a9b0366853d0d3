/*
 * Saves whether layout animations are enabled by updating and re-saving the app settings; any
 * exception only prints a stack trace.
 */
package cyou.alrira.alrira.fragments

import app.AppHelpers
import cyou.alrira.alrira.AlriRa
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.alrira.models.SettingsFactory

internal fun LauncherFragment.saveLayoutAnimations(disabled: Boolean) {
    try {
        val settings = AppHelpers.getSettings()
        // Stores the enabled state, not the disabled flag, so passing true writes false.
        settings.app.put("layoutAnimations", PrimitiveData(null, null, !disabled))
        SettingsFactory.save(settings, null)
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
}
