package cyou.alrira.alrira.utilities

import net.lingala.zip4j.ZipFile

/**
 * Suspending wrapper that forwards the archive unchanged to RgaUtils.isValidArchive.
 */
suspend fun isValidAsync(zF: ZipFile) = RgaUtils.isValidArchive(zF)
