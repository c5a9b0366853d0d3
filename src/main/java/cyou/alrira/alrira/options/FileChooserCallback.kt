/*
 * Handles confirmation of a file chooser dialog by writing the chosen file's absolute path into
 * the matching options map entry, keeping the item's current value if nothing was picked.
 */
package cyou.alrira.alrira.options

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.selectedFile
import cyou.alrira.alrira.options.Options.OptionItem

internal class FileChooserCallback(private val options: Options,
                                   private val option: OptionItem,
                                   private val dialog: MaterialDialog) : (MaterialDialog) -> Unit {
    override fun invoke(materialDialog: MaterialDialog) {
        options.options[option.name]?.let {
            it.value = dialog.selectedFile()?.absolutePath ?: option.value
        }
    }
}
