/*
 * Accepts directories and files ending in png, webp, ico, jpg or jpeg; matching is case-sensitive.
 */
package cyou.alrira.alrira.adapters

import java.io.File

object ImageFileFilter : Function1<File, Boolean> {
    override fun invoke(it: File) =
            it.isDirectory || it.extension == "png" || it.extension == "webp" || it.extension == "ico" || it.extension == "jpg" || it.extension == "jpeg"
}
