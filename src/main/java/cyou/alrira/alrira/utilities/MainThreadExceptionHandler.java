package cyou.alrira.alrira.utilities;

import android.os.Handler;
import android.os.Looper;

import dialogs.SafeDialog;

public final class MainThreadExceptionHandler extends kotlin.coroutines.a_2 implements kotlinx.coroutines.u_2 {
    public final RuntimeInstaller callback;
    public final SafeDialog dialog;
    public final int type;

    public MainThreadExceptionHandler(SafeDialog safeDialog, RuntimeInstaller runtimeInstaller, int type) {
        super(kotlinx.coroutines.t_2.c);
        this.type = type;
        this.dialog = safeDialog;
        this.callback = runtimeInstaller;
    }

    /**
     * The error is not inspected. Work is posted to the main looper because the dialog must be
     * dismissed on the UI thread.
     */
    @Override
    public final void m0(Throwable error) {
        SafeDialog safeDialog = this.dialog;
        RuntimeInstaller runtimeInstaller = this.callback;
        switch (this.type) {
            // Type 0 posts action type 1 and other types post type 0. Both run the same steps.
            case 0:
                Looper mainLooper = Looper.getMainLooper();
                new Handler(mainLooper).post(new DismissDialogAction(safeDialog, runtimeInstaller, 1));
                return;
            default:
                Looper mainLooper2 = Looper.getMainLooper();
                new Handler(mainLooper2).post(new DismissDialogAction(safeDialog, runtimeInstaller, 0));
                return;
        }
    }
}
