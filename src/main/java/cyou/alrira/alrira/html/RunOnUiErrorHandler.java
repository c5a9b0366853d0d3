package cyou.alrira.alrira.html;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RunOnUiErrorHandler implements Function1<Throwable, Unit> {
    public final HTMLActivity activity;
    public final Function0<Unit> action;

    public RunOnUiErrorHandler(HTMLActivity activity, Function0<Unit> action) {
        this.activity = activity;
        this.action = action;
    }

    /**
     * Schedules the stored action on the UI thread once the job has ended without an error; a failed
     * job's exception handler (HtmlCoroutineHandler) runs it itself.
     */
    @Override
    public final Unit invoke(Throwable error) {
        int timeout = HTMLActivity.DEFAULT_TIMEOUT;
        if (error == null) {
            this.activity.runOnUiThread(new UiThreadRunner(this.action, 1));
        }
        return Unit.INSTANCE;
    }
}
