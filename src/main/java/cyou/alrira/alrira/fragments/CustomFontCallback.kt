/*
 * Handles the custom font dialog's buttons. Type 0 stores the picked file's absolute path under
 * the "customFont" key of the shared Settings' rpg map and saves it for the fragment's current
 * game. Any other type resets that entry to an empty path and saves.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.selectedFile
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

class CustomFontCallback(
    private val type: Int,
    private val settingsFragment: SettingsFragment,
    private val settingsRef: Ref.ObjectRef<Settings>
) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        when (type) {
            0 -> {
                // With no file picked nothing is changed or saved, so the earlier font setting
                // stays.
                if (dialog.selectedFile() != null) {
                    settingsRef.element.rpg["customFont"] =
                        PrimitiveData(null, dialog.selectedFile()?.absolutePath ?: "", null)
                    SettingsFactory.save(settingsRef.element, settingsFragment.currentGame)
                }
            }
            else -> {
                settingsRef.element.rpg["customFont"] = PrimitiveData(null, "", null)
                SettingsFactory.save(settingsRef.element, settingsFragment.currentGame)
            }
        }
    }
}
