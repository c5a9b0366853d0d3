/*
 * Adapts a MultiModeCallback to java.util.function.Consumer by passing each accepted value
 * unchanged to callback.invoke.
 */
package cyou.alrira.alrira.utilities;

import java.util.function.Consumer;

public final class ConsumerAdapter implements Consumer {
    public final MultiModeCallback callback;

    public ConsumerAdapter(MultiModeCallback multiModeCallback) {
        this.callback = multiModeCallback;
    }

    @Override
    public final void accept(Object obj) {
        this.callback.invoke(obj);
    }
}
