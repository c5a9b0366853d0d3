/*
 * Suspend action that searches a game's folder for an RGSS archive and stores the result, which
 * may be null, in the holder ArchiveExtractCallback reads.
 */
package cyou.alrira.alrira.adapters

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class FindRgssArchiveAction(
  private val rgssaFile: Ref.ObjectRef<File?>,
  private val item: Game
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    rgssaFile.element = LauncherUtils.findRgssArchive(File(item.folder))
  }
}
