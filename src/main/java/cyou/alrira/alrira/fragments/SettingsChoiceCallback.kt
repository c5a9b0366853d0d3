/*
 * Sends a settings dialog's pick to one setter object. Each setter is built from the shared
 * settings reference, the list of choices and the picked index, and is then invoked.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Settings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The selection of the settings' single-choice dialogs: instance picks the setter that stores
 * choices[index] and saves, on the IO dispatcher.
 */
class SettingsChoiceCallback(
    private val fragment: SettingsFragment,
    private val settingsRef: Ref.ObjectRef<Settings>,
    private val choices: List<String>,
    private val instance: Int,
) : (MaterialDialog, Int, CharSequence) -> Unit {
    /**
     * Only index is passed on; the setter looks the choice up by position, and the dialog and
     * shown text are not used.
     */
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        // The callback returns at once, so the choice may not be stored yet when it does.
        CoroutineScope(Dispatchers.IO).launch {
            // No branch handles 1, so instance 1 reaches VerticalScreenAlignSetter, as does any
            // value below 0 or above 8.
            when (instance) {
                0 -> SpeedUpSetter(settingsRef, choices, index)()
                2 -> LetterboxSetter(settingsRef, choices, index)()
                3 -> WindowSizeSetter(settingsRef, choices, index)()
                4 -> QualitySetter(settingsRef, choices, index)()
                5 -> RendererBackendSetter(settingsRef, choices, index)()
                6 -> LoadBehaviorSetter(settingsRef, choices, index)()
                7 -> FontScaleSetter(settingsRef, choices, index)()
                8 -> ScaleModeSetter(settingsRef, choices, index)()
                else -> VerticalScreenAlignSetter(settingsRef, choices, index)()
            }
        }
    }
}
