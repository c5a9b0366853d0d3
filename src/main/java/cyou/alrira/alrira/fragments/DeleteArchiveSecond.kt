/*
 * Removes the file or directory tree at entry.path and ignores thrown exceptions.
 */
package cyou.alrira.alrira.fragments

import java.io.File

private fun LauncherFragment.deleteArchiveSecond() {
    try {
        File(entry.path).deleteRecursively()
    } catch (exception: Exception) {
        Unit
    }
}
