/*
 * Holds one game's configurable options in a map keyed by option name, maps each control type to a
 * settings row layout, and converts an option's untyped value to PrimitiveData by its declared
 * type. The dialog callbacks look items up here by name and replace their values.
 */
package cyou.alrira.alrira.options

import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.alrira.R

class Options(val game: Game?) {
    enum class OptionType {
        Integer, Boolean, String
    }

    enum class ControlType {
        FileSelection, SingleChoiceDialog, Switch
    }

    data class OptionItem(val name: String,
                          var value: Any,
                          val type: OptionType,
                          val controlType: ControlType,
                          val parent: String,
                          val titleRes: Int,
                          val textRes: Int,
                          val options: List<String>? = null
    ) {
        companion object
    }

    /**
     * LinkedHashMap keeps the options in the order they were added.
     */
    val options = LinkedHashMap<String, OptionItem>()

    val layoutsByControlType = mapOf(
        Pair(ControlType.FileSelection, R.layout.item_settings_filechooser),
        Pair(ControlType.SingleChoiceDialog, R.layout.item_settings_singlechoicedialog),
        Pair(ControlType.Switch, R.layout.item_settings_switch)
    )

    companion object {
        // The value must hold the Kotlin type its OptionType names, or the cast throws
        // ClassCastException.
        fun toPrimitiveData(item: OptionItem): PrimitiveData = when (item.type) {
            OptionType.Integer -> PrimitiveData(item.value as Int, null, null)
            OptionType.Boolean -> PrimitiveData(null, null, item.value as Boolean)
            OptionType.String -> PrimitiveData(null, item.value as String, null)
        }
    }
}
