package cyou.alrira.alrira.utilities

import java.io.File

import net.lingala.zip4j.ZipFile

/**
 * Suspending wrapper that passes its arguments unchanged to RGA.extractEntry.
 */
suspend fun extractFileAsync(uri: String, zF: ZipFile, destination: File) = RGA.extractEntry(
    uri,
    zF,
    destination
)
