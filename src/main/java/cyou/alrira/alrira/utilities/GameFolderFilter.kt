/*
 * Acts as a dialog click handler or a file filter, depending on fileType. With 0 it opens the
 * game's file chooser. With any other value it accepts a File when the game's engine type maps to
 * a script name and the File is either a directory or named like that script, ignoring case. An
 * unrecognised engine type yields no name, which rejects every file, directories included.
 */
package cyou.alrira.alrira.utilities

import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.functions.Function1
import java.io.File
import java.util.Locale

class GameFolderFilter(
    val game: RuntimeInstaller,
    val fileType: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any {
        when (fileType) {
            0 -> {
                p1 as MaterialDialog
                game.showFileChooser()
                return Unit
            }
            // Accepts directories and the script file that matches the game's engine
            else -> return (p1 as File).let { game.type.let { type -> when (type) {
                "rpgmxp" -> game.xpFileName
                "rpgmvx" -> game.vxFileName
                "rpgmvxace" -> game.aceFileName
                else -> null
            } }.let { name -> name != null && (it.isDirectory or it.name.lowercase(Locale.getDefault())
                .contentEquals(name.lowercase(Locale.getDefault()))) } }
        }
    }
}
