/*
 * Deletes the folder recorded in the fragment's game entry, along with its contents, and ignores
 * any exception.
 */
package cyou.alrira.alrira.fragments

import java.io.File

    internal class DeleteExtractedCoroutine(private val fragment: LauncherFragment) {
        suspend operator fun invoke() {
            try {
                File(fragment.gameEntry.folder).deleteRecursively()
            } catch (e: Exception) {

            }
        }
    }
