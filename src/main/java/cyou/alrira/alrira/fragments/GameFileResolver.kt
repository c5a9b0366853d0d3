package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.utilities.LauncherUtils
import kotlin.jvm.internal.Ref

/** Detect the engine of the imported game from its main file. */
internal suspend fun LauncherFragment.resolveGameFile(
    gameType: Ref.ObjectRef<String>,
    gameFolder: String?,
) {
    // The caller treats a blank result as no engine detected.
    gameType.element = LauncherUtils.getEngineType(gameFile, gameFolder)
}
