package cyou.alrira.alrira.utilities;

import android.content.Context;

import com.google.android.material.textview.MaterialTextView;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.Dispatchers;

public final class RuntimeInfoLoader implements Function0<Unit> {
    public final Context context;
    public final Function1<String, CharSequence> infoCallback;
    public final RuntimeInfo runtimeInfo;
    public final MaterialTextView textView;

    public RuntimeInfoLoader(Context context, RuntimeInfo runtimeInfo, MaterialTextView materialTextView, Function1<String, CharSequence> infoCallback) {
        this.context = context;
        this.runtimeInfo = runtimeInfo;
        this.textView = materialTextView;
        this.infoCallback = infoCallback;
    }

    /**
     * Starts the info load (loadRuntimeInfo) on the IO dispatcher and returns Unit at once. The
     * caller gets this value before the load finishes and whether or not it succeeds.
     */
    @Override
    public final Unit invoke() {
        Dispatchers.getIO().dispatch(EmptyCoroutineContext.INSTANCE,
                () -> RuntimeInfoLoaderKt.loadRuntimeInfo(this.context, this.runtimeInfo, this.textView, this.infoCallback));
        return Unit.INSTANCE;
    }
}
