package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

/**
 * The selection callback for both file and folder choosers. The body is empty, so a pick only
 * changes the dialog's own selection.
 */
class FileChooserCallback(private val type: Int) : (MaterialDialog, File) -> Unit {
    // The picked file is read later through the dialog's buttons
    override fun invoke(dialog: MaterialDialog, file: File) {
    }
}
