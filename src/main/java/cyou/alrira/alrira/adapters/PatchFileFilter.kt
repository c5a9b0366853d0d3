/*
 * Accepts directories and files whose extension is exactly lowercase "rga".
 */
package cyou.alrira.alrira.adapters

import java.io.File

val patchFileFilter: (file: File) -> Boolean = { file ->
    file.isDirectory or (file.extension.contentEquals("rga"))
}
