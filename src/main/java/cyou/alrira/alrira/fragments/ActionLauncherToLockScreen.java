/*
 * Describes one fixed navigation from the launcher screen to the lock screen, and its argument
 * bundle always carries enableSetup=false. It holds no state, so every instance equals every other
 * and all of them share one hash code.
 */
package cyou.alrira.alrira.fragments;

import android.os.Bundle;

import cyou.alrira.alrira.R;

import androidx.navigation.NavDirections;

public final class ActionLauncherToLockScreen implements NavDirections {
    @Override
    public final int getActionId() {
        return R.id.action_launcherFragment_to_lockScreenFragment;
    }

    @Override
    public final Bundle getArguments() {
        Bundle bundle = new Bundle();
        // The key "enableSetup" is the same one ActionSettingsToLockScreen writes, so the
        // destination gets the same argument shape from both routes.
        bundle.putBoolean("enableSetup", false);
        return bundle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActionLauncherToLockScreen)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // 1237 is what Boolean.hashCode returns for false, which matches
        // ActionSettingsToLockScreen's hash when its flag is false.
        return 1237;
    }

    @Override
    public final String toString() {
        return "ActionLauncherFragmentToLockScreenFragment(enableSetup=false)";
    }
}
