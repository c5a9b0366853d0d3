/*
 * Callback for a failed move: given a non-null Throwable, it closes the progress dialog and shows
 * a "failed to move" message whose OK button dismisses that message. A null argument does nothing.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import cyou.alrira.alrira.R
import dialogs.MaterialDialogBuilder

internal class MoveToExternalStorageErrorHandler(
        private val progressDialog: MaterialDialogBuilder,
        private val context: Context
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        if (e != null) {
            // Dialog work is posted to the main looper, so it runs on the UI thread even when this
            // is invoked from a worker thread.
            Handler(Looper.getMainLooper()).post {
                progressDialog.dismiss()
                MaterialDialogBuilder(context).also {
                    it.message(res = R.string.failed_to_move_games)
                    it.positiveButton(res = R.string.ok, click = MoveToExternalStorageDismissListener(it))
                }.show()
            }
        }
    }
}
