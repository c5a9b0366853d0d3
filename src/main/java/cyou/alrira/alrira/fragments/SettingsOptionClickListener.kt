/*
 * Opens a single-choice dialog for one of three settings, chosen by option: window size, font
 * scale or speed-up. Each reads the current value from the rpg settings with a fallback, marks its
 * position among the given choices, and hands the selection to SettingsChoiceCallback with a
 * number tied to that setting.
 */
package cyou.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getStringSetting
import kotlin.jvm.internal.Ref

class SettingsOptionClickListener(
    private val fragment: SettingsFragment,
    private val choices: List<String>,
    private val settingsRef: Ref.ObjectRef<Settings>,
    private val option: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (option) {
            0 -> {
                val dialog = MaterialDialog(fragment.requireContext())
                // An absent key shows "640x480"; indexOf gives -1 when the stored value is not
                // among the choices.
                val currentValue = getStringSetting(settingsRef.element.rpg, "windowSize", "640x480")
                dialog.listItemsSingleChoice(
                    items = choices,
                    initialSelection = choices.indexOf(currentValue),
                    selection = SettingsChoiceCallback(fragment, settingsRef, choices, 3)
                )
                // The list and its initial selection are set before show, so they are in place
                // when the dialog appears.
                dialog.show()
            }

            // With choices 0.5, 0.75 and 1.0 and no stored fontScale, the fallback 0.75 selects
            // index 1.
            1 -> {
                val dialog = MaterialDialog(fragment.requireContext())
                val currentValue = getStringSetting(settingsRef.element.rpg, "fontScale", "0.75")
                dialog.listItemsSingleChoice(
                    items = choices,
                    initialSelection = choices.indexOf(currentValue),
                    selection = SettingsChoiceCallback(fragment, settingsRef, choices, 7)
                )
                dialog.show()
            }

            else -> {
                val dialog = MaterialDialog(fragment.requireContext())
                val currentValue = getStringSetting(settingsRef.element.rpg, "speedUp", "1")
                dialog.listItemsSingleChoice(
                    items = choices,
                    initialSelection = choices.indexOf(currentValue),
                    selection = SettingsChoiceCallback(fragment, settingsRef, choices, 0)
                )
                dialog.show()
            }
        }
    }
}
