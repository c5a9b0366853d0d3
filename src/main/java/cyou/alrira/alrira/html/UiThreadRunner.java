package cyou.alrira.alrira.html;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import kotlin.jvm.functions.Function0;

public final class UiThreadRunner implements Runnable {
    public final Object target;
    public final int type;

    public UiThreadRunner(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * The type selects how target is cast. Type 0 needs an HTMLActivity, whose game gets an O key
     * press (injectNWJSAPI). Any other type needs a callback, or a ClassCastException is thrown.
     */
    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                new BaseInputConnection(((HTMLActivity) this.target).getWebview(), false).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O));
                return;
            default:
                Function0<?> action = (Function0<?>) this.target;
                int timeout = HTMLActivity.DEFAULT_TIMEOUT;
                action.invoke();
                return;
        }
    }
}
