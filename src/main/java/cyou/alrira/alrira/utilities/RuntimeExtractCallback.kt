/*
 * Receives extraction callbacks and moves each one to the main thread or a background job. A
 * failure posts DismissDialogCallback built with 1, and progress posts a percentage message.
 * Success runs RtpExtractCallbackOnSuccessJob on IO, sends its errors to
 * MainThreadExceptionHandler built with 1, and on completion invokes DialogCallback built with 3.
 */
package cyou.alrira.alrira.utilities

import android.os.Handler
import android.os.Looper
import dialogs.SafeDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import uk.co.armedpineapple.innoextract.service.ExtractCallback

class RuntimeExtractCallback(
    private val dialog: SafeDialog,
    private val type: String,
    private val installer: RuntimeInstaller,
    private val targetFile: File
) : ExtractCallback {

    override fun onFailure(e: Exception) {
        Handler(Looper.getMainLooper()).post(DismissDialogCallback(dialog, installer, 1))
    }

    override fun onProgress(bytesWritten: Long, totalBytes: Long, bytesPerSec: Long) {
        // Example: 512 of 2048 bytes gives 25.0. A totalBytes of 0 makes the double division yield
        // NaN or Infinity instead of throwing.
        val progress = ((bytesWritten.toDouble() / totalBytes) * 100).toFloat()
        Handler(Looper.getMainLooper()).post(ProgressMessageUpdater(dialog, type, progress))
    }

    override fun onSuccess() {
        val scope = CoroutineScope(Dispatchers.IO + MainThreadExceptionHandler(dialog, installer, 1)).async {
            RtpExtractCallbackOnSuccessJob(targetFile, installer).run()
        }

        scope.invokeOnCompletion(DialogCallback(dialog, installer, 3))
    }
}
