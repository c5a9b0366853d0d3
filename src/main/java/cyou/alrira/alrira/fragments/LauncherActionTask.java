/*
 * A Function0 task for the launcher, picked by kind. Kind 3 only posts a new kind-4 task through
 * postOnMainThread. Every other kind, including 4, runs postInitialRefresh and then
 * refreshLayout(null, null).
 */
package cyou.alrira.alrira.fragments;

import kotlin.jvm.functions.Function0;

public final class LauncherActionTask implements Function0<kotlin.Unit> {
    public final int kind;
    public final LauncherFragment fragment;

    public LauncherActionTask(LauncherFragment launcherFragment, int kind) {
        this.kind = kind;
        this.fragment = launcherFragment;
    }

    @Override
    public final kotlin.Unit invoke() {
        LauncherFragment launcherFragment;
        int i = this.kind;
        if (i == 3) {
            launcherFragment = this.fragment;
            // The reposted task has kind 4, so when it runs it takes the refresh branch below
            // instead of posting again.
            launcherFragment.postOnMainThread(new LauncherActionTask(launcherFragment, 4));
            return kotlin.Unit.INSTANCE;
        }
        launcherFragment = this.fragment;
        launcherFragment.postInitialRefresh();
        launcherFragment.refreshLayout(null, null);
        return kotlin.Unit.INSTANCE;
    }
}
