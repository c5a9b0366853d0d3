package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.SettingsFactory

private fun LauncherFragment.saveLayoutAnimations(disabled: Boolean) {
    try {
        val settings = AlriRa.loadSettings()
        // Stored value is the inverse of the flag; any load or save error is only printed.
        settings.app.put("layoutAnimations", androidx.work.C.i0(!disabled))
        SettingsFactory.save(settings, null)
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
}
