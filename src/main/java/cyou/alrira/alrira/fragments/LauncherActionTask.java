package cyou.alrira.alrira.fragments;

import functions.ResultSupplier;

/**
 * Runs one of several launcher actions on the fragment, picked by kind.
 */
public final class LauncherActionTask implements ResultSupplier {
    public final int kind;
    public final LauncherFragment fragment;

    public LauncherActionTask(LauncherFragment launcherFragment, int i) {
        this.kind = i;
        this.fragment = launcherFragment;
    }

    @Override
    public final Object invoke() {
        LauncherFragment launcherFragment;
        int i = this.kind;
        if (i == 0) {
            return LauncherFragment$processArchive$2.showNoGamesDialog(this.fragment);
        }
        if (i == 1) {
            return LauncherFragment$showAddGameDialogScoped$2$1$4.reloadGames(this.fragment);
        }
        if (i == 2) {
            return LauncherFragment$showProgressDialog$1$3$5.invokeRefresh(this.fragment);
        }
        // Kind 3 does no work itself; it re-posts itself as kind 4 on the main thread.
        if (i == 3) {
            launcherFragment = this.fragment;
            launcherFragment.postOnMainThread(new LauncherActionTask(launcherFragment, 4));
            return kotlin.Unit.INSTANCE;
        }
        // Kind 4 and any unmatched value end here. postInitialRefresh runs before the refresh
        // call.
        launcherFragment = this.fragment;
        launcherFragment.postInitialRefresh();
        LauncherFragment.refreshWithDefaults(launcherFragment, null, 3);
        return kotlin.Unit.INSTANCE;
    }
}
