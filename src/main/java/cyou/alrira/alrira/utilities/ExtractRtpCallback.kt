/*
 * Handles a chosen file by showing a non-cancelable extracting dialog, binding ExtractService
 * through the session's connection, and running RtpExtractRtpJob on an IO coroutine. The dialog is
 * dismissed once that job ends.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.content.Intent
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.armedpineapple.innoextract.service.ExtractService

class ExtractRtpCallback(private val session: RuntimeInstaller) :
    Function2<MaterialDialog, File, Unit> {
    override operator fun invoke(dialog: MaterialDialog, file: File) {
        // Directories and missing paths get no dialog, no binding and no job.
        if (file.isFile) {
            val dialogBuilder: SafeDialog = SafeDialog(session.context).apply {
                message(R.string.install_extracting)
                cancelable(false)
            }
            dialogBuilder.show()

            var dialogTitle = session.context.getResources().getString(R.string.install_extracting)

            val intent = Intent(session.context, ExtractService::class.java)

            // BIND_AUTO_CREATE creates the service if it is not running.
            session.context.bindService(
                intent,
                session.downloadCallback,
                Context.BIND_ABOVE_CLIENT or Context.BIND_AUTO_CREATE
            )

            val callback = RuntimeExtractCallback(
                dialogBuilder,
                dialogTitle,
                session,
                file,
            )

            val handler = MainThreadExceptionHandler(dialogBuilder, session, 0);

            CoroutineScope(Dispatchers.IO).launch(handler) {
                RtpExtractRtpJob(session, file, callback).run()
            }.invokeOnCompletion {
                dialogBuilder.dismiss()
            }
        }
    }
}
