/*
 * Handles a pick in a single-choice dialog by storing the chosen label text as the option's value
 * in the options map and showing the same text on the button that opened the dialog.
 */
package cyou.alrira.alrira.options

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton
import cyou.alrira.alrira.options.Options.OptionItem

internal class SingleChoiceCallback(private val options: Options,
                                    private val option: OptionItem,
                                    private val button: MaterialButton) : (MaterialDialog, Int, CharSequence) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        options.options[option.name]?.let { it.value = text }
        button.text = text
    }
}
