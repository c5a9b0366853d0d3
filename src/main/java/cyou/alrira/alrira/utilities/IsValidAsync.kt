package cyou.alrira.alrira.utilities

import net.lingala.zip4j.ZipFile

/**
 * Suspending wrapper that forwards the archive unchanged to RGA.isValidArchive.
 */
suspend fun isValidAsync(zF: ZipFile) = RGA.isValidArchive(zF)
