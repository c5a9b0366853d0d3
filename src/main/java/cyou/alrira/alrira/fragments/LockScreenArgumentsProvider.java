/*
 * Supplies LockScreenFragment's argument Bundle on demand. If no arguments were set, it throws an
 * IllegalStateException that names the fragment.
 */
package cyou.alrira.alrira.fragments;

import android.os.Bundle;

import functions.ResultSupplier;

public final class LockScreenArgumentsProvider implements ResultSupplier {
    public final LockScreenFragment fragment;

    public LockScreenArgumentsProvider(LockScreenFragment lockScreenFragment) {
        this.fragment = lockScreenFragment;
    }

    @Override
    public final Object invoke() {
        LockScreenFragment lockScreenFragment = this.fragment;
        // The arguments are read on each invoke rather than cached, so the result reflects the
        // fragment's arguments at the time of the call.
        Bundle arguments = lockScreenFragment.getArguments();
        if (arguments != null) {
            return arguments;
        }
        StringBuilder sb = new StringBuilder("Fragment ");
        sb.append(lockScreenFragment);
        sb.append(" has null arguments");
        throw new IllegalStateException(sb.toString());
    }
}
