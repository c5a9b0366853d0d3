package cyou.alrira.alrira.utilities;

import android.content.Context;

import com.google.android.material.textview.MaterialTextView;

import functions.ResultSupplier;

import kotlinx.coroutines.H_2;
import kotlinx.coroutines.z_2;

import schedulers.IoScheduler;
import schedulers.SharedScheduler;

public final class RuntimeInfoLoader implements ResultSupplier {
    public final Context context;
    public final RuntimeInfoCallback infoCallback;
    public final RuntimeInfo runtimeInfo;
    public final MaterialTextView textView;

    public RuntimeInfoLoader(Context context, RuntimeInfo runtimeInfo, MaterialTextView materialTextView, RuntimeInfoCallback infoCallback) {
        this.context = context;
        this.runtimeInfo = runtimeInfo;
        this.textView = materialTextView;
        this.infoCallback = infoCallback;
    }

    /**
     * Starts the info load on IoScheduler and returns kotlin.t_2.a at once. The caller gets this
     * value before the load finishes and whether or not it succeeds.
     */
    @Override
    public final Object invoke() {
        SharedScheduler scheduler = H_2.a;
        z_2.r(z_2.a(IoScheduler.INSTANCE), null, null, new RuntimeManager$showRuntimeDialog$1$loadInfo$1$1(this.context, this.runtimeInfo, this.textView, this.infoCallback, null), 3);
        return kotlin.t_2.a;
    }
}
