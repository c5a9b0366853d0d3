/*
 * Copies the top-level files and folders of a directory into a target directory. It leaves out the
 * folder names in commonfolders and files whose extension is in commonextensions, and it
 * overwrites existing copies.
 */
package cyou.alrira.renpy

import java.io.File

object Utils {
    val commonfolders: List<String> = listOf(
        "angle",
        "audio",
        "common",
        "display",
        "gl",
        "gl2",
        "sl2",
        "styledata",
        "test",
        "text",
        "translation",
    )

    val commonextensions: List<String> = listOf("py", "pyo", "pyx", "pxd")

    public fun copyRequiredFiles(path: String, target: String) {
        val targetFolder = File(target)

        if (!targetFolder.exists()) {
            targetFolder.mkdirs()
        }

        val directory = File(path)
        val items = directory.listFiles()

        for (item in items) {
            // For example, "common" and "script.py" are skipped, while "saves" or "game.rpy" are
            // copied.
            if (!commonfolders.contains(item.name) and !commonextensions.contains(item.extension)) {
                if (item.isFile) {
                    val targetFile = File("$target/${item.name}")
                    item.copyTo(targetFile, true)
                }

                if (item.isDirectory) {
                    val newTarget = File("$target/${item.name}")
                    // Copies the whole subtree; the name and extension filters apply only at the
                    // top level.
                    item.copyRecursively(newTarget, true)
                }
            }
        }
    }
}
