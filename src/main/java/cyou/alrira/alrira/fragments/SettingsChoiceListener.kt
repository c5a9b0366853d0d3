/*
 * Opens a single-choice dialog for one setting chosen by impl. It reads the setting's stored
 * value, preselects that value's position, and hands the user's pick to a SettingsChoiceCallback.
 * impl 0 to 4 read the ruffle keys backend, quality, scaleMode, letterbox and loadBehavior, each
 * with its default from the fragment. Any other impl reads the rpg key verticalScreenAlign,
 * defaulting to "top-center". Each click builds a new dialog from the current Settings, so the
 * preselection reflects the latest saved value.
 */
package cyou.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getStringSetting
import kotlin.jvm.internal.Ref

/**
 * choices holds the stored setting values and items the labels shown. The index found in choices
 * is used as a row index into items, so the two lists are matched by position.
 */
class SettingsChoiceListener(
    val fragment: SettingsFragment,
    val choices: List<String>,
    val settingsRef: Ref.ObjectRef<Settings>,
    val items: List<String>,
    val impl: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (impl) {
            0 -> {
                val dialog = MaterialDialog(fragment.requireContext())
                // settingsRef.element is read on each click, so a Settings object replaced later
                // is still picked up.
                val settings = settingsRef.element
                // indexOf returns -1 when the stored value is not in choices, for example a
                // default that is missing from the list, and -1 is then passed as
                // initialSelection.
                val selectedIndex = choices.indexOf(
                    getStringSetting(settings.ruffle, "backend", fragment.defaultRuffleRenderer)
                )
                // The instance numbers do not follow impl order: impl 0 uses 5, 1 uses 4, 2 uses
                // 8, 3 uses 2, 4 uses 6 and the else branch uses 9. Each callback gets the same
                // settingsRef, so the value it stores is what the next click reads.
                val callback = SettingsChoiceCallback(
                    fragment = fragment,
                    settingsRef = settingsRef,
                    choices = choices,
                    instance = 5,
                )
                dialog.listItemsSingleChoice(
                    initialSelection = selectedIndex,
                    items = items,
                    selection = callback,
                )
                // A new dialog is created and shown on every click, and no dialog is kept between
                // clicks.
                dialog.show()
            }
            1 -> {
                val dialog = MaterialDialog(fragment.requireContext())
                val settings = settingsRef.element
                // Same flow as impl 0, reading "quality" with the fragment's quality default.
                val selectedIndex = choices.indexOf(
                    getStringSetting(settings.ruffle, "quality", fragment.defaultRuffleQuality)
                )
                val callback = SettingsChoiceCallback(
                    fragment = fragment,
                    settingsRef = settingsRef,
                    choices = choices,
                    instance = 4,
                )
                dialog.listItemsSingleChoice(
                    initialSelection = selectedIndex,
                    items = items,
                    selection = callback,
                )
                dialog.show()
            }
            2 -> {
                val dialog = MaterialDialog(fragment.requireContext())
                val settings = settingsRef.element
                // Reads "scaleMode" and falls back to the fragment's scale mode default.
                val selectedIndex = choices.indexOf(
                    getStringSetting(settings.ruffle, "scaleMode", fragment.defaultRuffleScaleMode)
                )
                val callback = SettingsChoiceCallback(
                    fragment = fragment,
                    settingsRef = settingsRef,
                    choices = choices,
                    instance = 8,
                )
                dialog.listItemsSingleChoice(
                    initialSelection = selectedIndex,
                    items = items,
                    selection = callback,
                )
                dialog.show()
            }
            3 -> {
                val dialog = MaterialDialog(fragment.requireContext())
                val settings = settingsRef.element
                // Reads "letterbox" and falls back to the fragment's letterbox default.
                val selectedIndex = choices.indexOf(
                    getStringSetting(settings.ruffle, "letterbox", fragment.defaultRuffleLetterbox)
                )
                val callback = SettingsChoiceCallback(
                    fragment = fragment,
                    settingsRef = settingsRef,
                    choices = choices,
                    instance = 2,
                )
                dialog.listItemsSingleChoice(
                    initialSelection = selectedIndex,
                    items = items,
                    selection = callback,
                )
                dialog.show()
            }
            4 -> {
                val dialog = MaterialDialog(fragment.requireContext())
                val settings = settingsRef.element
                // Reads "loadBehavior" and falls back to the fragment's load behavior default.
                val selectedIndex = choices.indexOf(
                    getStringSetting(settings.ruffle, "loadBehavior", fragment.defaultRuffleLoadBehavior)
                )
                val callback = SettingsChoiceCallback(
                    fragment = fragment,
                    settingsRef = settingsRef,
                    choices = choices,
                    instance = 6,
                )
                dialog.listItemsSingleChoice(
                    initialSelection = selectedIndex,
                    items = items,
                    selection = callback,
                )
                dialog.show()
            }
            else -> {
                val dialog = MaterialDialog(fragment.requireContext())
                val settings = settingsRef.element
                // This branch alone reads settings.rpg instead of settings.ruffle, and it uses a
                // fixed default string rather than a fragment field.
                val selectedIndex = choices.indexOf(
                    getStringSetting(settings.rpg, "verticalScreenAlign", "top-center")
                )
                val callback = SettingsChoiceCallback(
                    fragment = fragment,
                    settingsRef = settingsRef,
                    choices = choices,
                    instance = 9,
                )
                dialog.listItemsSingleChoice(
                    initialSelection = selectedIndex,
                    items = items,
                    selection = callback,
                )
                dialog.show()
            }
        }
    }
}
