package app.dialogs

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton

class ListSelectionCallback(
    @JvmField val itemStore: GameOptions,
    @JvmField val item: Option,
    @JvmField val button: MaterialButton,
) : Function3<MaterialDialog, Int, CharSequence, kotlin.Unit> {
    override fun invoke(
        dialog: MaterialDialog,
        index: Int,
        text: CharSequence,
    ) {
        // Stores the chosen text rather than its index and shows it on the button. An unknown name
        // leaves options unchanged.
        itemStore.options[item.name]?.value = text
        button.text = text
    }
}
