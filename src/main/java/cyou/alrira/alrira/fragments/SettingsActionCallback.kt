package cyou.alrira.alrira.fragments

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.selectedFolder
import cyou.alrira.alrira.utilities.LogUtils

/**
 * What follows a settings action, picked by kind. Kinds 0 and 3 run when the reset (0) or the
 * theme colour job (3) completes, with its Throwable or null; kinds 1 and 2 are dialog buttons.
 */
class SettingsActionCallback(
    private val fragment: SettingsFragment,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            // The reset settings are shown on the screen
            0 -> fragment.applySettings(fragment.currentGame)
            // "No" to turning the content filter off: the switch goes back on
            1 -> fragment.contentFilterSwitch.isChecked = true
            // OK in the folder chooser: the picked folder becomes the default folder (defFolder)
            2 -> (p1 as MaterialDialog).selectedFolder()?.let { fragment.storagePath = it.absolutePath }
            else -> (p1 as Throwable?)?.let { LogUtils.logMessage("Launcher : " + Log.getStackTraceString(it)) }
        }
    }
}
