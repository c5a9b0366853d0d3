/*
 * Holds a game's options by name in insertion order, and maps each control type to the string
 * resource shown as its prompt.
 */
package app.dialogs

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.options.Options.ControlType

class GameOptions(val game: Game) {
	val options = LinkedHashMap<String, Option>()

	val choices: MutableMap<ControlType, Int> =
		mutableMapOf(
			ControlType.FileSelection to R.string.choose_file,
			ControlType.SingleChoiceDialog to R.string.select_one,
			ControlType.Switch to R.string.enable_disable
		)
}
