/*
 * One option entry: only its value can change, and the options list defaults to null.
 */
package app.dialogs

import cyou.alrira.alrira.options.Options.ControlType
import cyou.alrira.alrira.options.Options.OptionType

data class Option(
	val name: String,
	var value: Any,
	val type: OptionType,
	val controlType: ControlType,
	val parent: String,
	val titleRes: Int,
	val textRes: Int,
	val options: List<*>? = null
)
