package cyou.alrira.alrira.fragments

import java.io.File

/** Create .nomedia and .noscan dot files next to the given file. */
internal fun createDotFiles(gameF: File) {
    try {
        // If creating the first file throws, the second is not attempted.
        File(gameF.parent + "/.nomedia").createNewFile()
        File(gameF.parent + "/.noscan").createNewFile()
    } catch (e: Exception) {
    }
}
