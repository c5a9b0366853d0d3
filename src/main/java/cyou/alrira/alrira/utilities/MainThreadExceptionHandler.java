/*
 * Coroutine exception handler that reacts to a failed coroutine by posting a DismissDialogAction
 * to the main looper. That action dismisses the dialog and shows the installer's invalid-file
 * dialog on the UI thread. The thrown error and the context are not inspected.
 */
package cyou.alrira.alrira.utilities;

import android.os.Handler;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class MainThreadExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final RuntimeInstaller callback;
    public final MaterialDialog dialog;
    public final int type;

    public MainThreadExceptionHandler(MaterialDialog safeDialog, RuntimeInstaller runtimeInstaller, int type) {
        // Registering under CoroutineExceptionHandler.Key lets the coroutine context find this
        // element as its exception handler.
        super(CoroutineExceptionHandler.Key);
        this.type = type;
        this.dialog = safeDialog;
        this.callback = runtimeInstaller;
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable error) {
        MaterialDialog safeDialog = this.dialog;
        RuntimeInstaller runtimeInstaller = this.callback;
        switch (this.type) {
            case 0:
                // handleException can run on a worker thread, so the dialog work is posted to a
                // Handler on the main Looper, where view calls must run.
                Looper mainLooper = Looper.getMainLooper();
                // Type 0 posts action type 1 and other types post type 0, but DismissDialogAction
                // does the same for both.
                new Handler(mainLooper).post(new DismissDialogAction(safeDialog, runtimeInstaller, 1));
                return;
            default:
                Looper mainLooper2 = Looper.getMainLooper();
                new Handler(mainLooper2).post(new DismissDialogAction(safeDialog, runtimeInstaller, 0));
                return;
        }
    }
}
