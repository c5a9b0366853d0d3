/*
 * Recursively deletes whatever lies at entry.path, swallowing any thrown exception.
 */
package cyou.alrira.alrira.fragments

import java.io.File

private fun LauncherFragment.deleteArchiveFirst() {
    try {
        File(entry.path).deleteRecursively()
    } catch (exception: Exception) {
        Unit
    }
}
