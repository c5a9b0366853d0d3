package cyou.alrira.alrira.html;

public final class UiThreadRunner implements Runnable {
    public final Object target;
    public final int type;

    public UiThreadRunner(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * The type selects how target is cast. Type 0 needs an HTMLActivity. Any other type needs a
     * UiCallback, or a ClassCastException is thrown.
     */
    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                HTMLActivity$injectNWJSAPI$2.sendKeyPress((HTMLActivity) this.target);
                return;
            default:
                UiCallback action = (UiCallback) this.target;
                int timeout = HTMLActivity.DEFAULT_TIMEOUT;
                action.invoke();
                return;
        }
    }
}
