package cyou.alrira.alrira.html

/**
 * The in-app HTML player's start-up, run by MainActivity's start: fetches the current patch list
 * (Patcher.updatePatches writes AlriRa/patches.json), which PatchedWebResourceLoader reads before
 * its bundled copy.
 */
object HtmlRuntime {
    fun initialize() = Patcher.updatePatches()
}
