/*
 * Stand-in for innoextract's Android library (uk.co.armedpineapple.innoextract), which no registry
 * serves; written for this project, not the library itself. See ExtractService.kt.
 */
package uk.co.armedpineapple.innoextract.service

/** What ExtractService.extract reports to; its calls come from the extracting thread. */
interface ExtractCallback {
    fun onProgress(bytesWritten: Long, totalBytes: Long, bytesPerSec: Long)
    fun onSuccess()
    fun onFailure(e: Exception)
}
