package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File
import kotlin.jvm.internal.Ref

// Look for an RGSS archive in the game folder.
private fun findRgssaFile(item: Game, rgssaFile: Ref.ObjectRef<File?>) {
    // ExtractResultHandler treats a null element as no archive found.
    rgssaFile.element = LauncherUtils.findRgssArchive(File(item.folder))
}
