/*
 * Wraps an option's value in PrimitiveData according to its declared type; integer and boolean
 * values fill a slot each, and strings are handed to C.h0.
 */
package app.dialogs

import androidx.work.C

import cyou.alrira.commons.models.PrimitiveData
import cyou.alrira.alrira.options.Options.OptionType

object OptionConverter {
	fun toPrimitiveData(option: Option): PrimitiveData {
		// The value must match the option's type, or the cast throws ClassCastException.
		return when (option.type) {
			OptionType.Integer -> PrimitiveData(option.value as Int, null, null)
			OptionType.Boolean -> PrimitiveData(null, null, option.value as Boolean)
			OptionType.String -> C.h0(option.value as String)
		}
	}
}
