/*
 * Serves as one callable for several dialog buttons and file filters, picked by kind. Filter kinds
 * 11, 12 and 14 return a Boolean for a File, and unknown kinds return Unit.
 */
package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog
import java.io.File

// kind selects the dialog action or file filter this instance performs.
class DialogActionDispatcher(val kind: Int) : (Any) -> Any {
    override fun invoke(it: Any): Any = when (kind) {
        0 -> `GameListAdapter$startGame$1`.onDialogClick(it as MaterialDialog)
        1 -> (it as MaterialDialog).dismiss()
        10 -> (it as MaterialDialog).dismiss()
        11 -> {
            val file = it as File
            // Extensions compare case-sensitively, so "save.rga" passes and "save.RGA" fails
            // unless it is a directory.
            file.isDirectory or file.extension.contentEquals("rga")
        }
        12 -> {
            val file = it as File
            file.isDirectory or file.extension.contentEquals("png") or
                    file.extension.contentEquals("webp") or file.extension.contentEquals("ico") or
                    file.extension.contentEquals("jpg") or file.extension.contentEquals("jpeg")
        }
        13 -> (it as MaterialDialog).cancel()
        14 -> (it as File).isDirectory
        else -> Unit
    }
}
