package cyou.alrira.alrira.html;

import functions.Function1;

import kotlin.t_2;

public final class RunOnUiErrorHandler implements Function1 {
    public final HTMLActivity activity;
    public final UiCallback action;

    public RunOnUiErrorHandler(HTMLActivity activity, UiCallback action) {
        this.activity = activity;
        this.action = action;
    }

    /**
     * Ignores the received error and only schedules the stored action on the UI thread.
     */
    @Override
    public final Object invoke(Object obj) {
        // A non-Throwable argument throws ClassCastException here.
        Throwable error = (Throwable) obj;
        int timeout = HTMLActivity.DEFAULT_TIMEOUT;
        this.activity.runOnUiThread(new UiThreadRunner(this.action, 1));
        return t_2.a;
    }
}
