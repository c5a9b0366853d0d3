/*
 * Describes navigation from the settings screen to the lock screen, carrying an enableSetup flag
 * that the caller chooses and that is fixed at construction. getArguments packs the flag into a
 * Bundle under the key "enableSetup". equals, hashCode and toString all depend only on that flag,
 * so two directions with the same flag are interchangeable.
 */
package cyou.alrira.alrira.fragments;

import android.os.Bundle;

import cyou.alrira.alrira.R;

import androidx.navigation.NavDirections;

public final class ActionSettingsToLockScreen implements NavDirections {
    public final boolean enableSetup;

    public ActionSettingsToLockScreen(boolean enableSetup) {
        this.enableSetup = enableSetup;
    }

    @Override
    public final int getActionId() {
        return R.id.action_settingsFragment_to_lockScreenFragment;
    }

    @Override
    public final Bundle getArguments() {
        Bundle bundle = new Bundle();
        // A new Bundle is built on every call, so changes a caller makes to one returned bundle do
        // not show up in later calls.
        bundle.putBoolean("enableSetup", this.enableSetup);
        return bundle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActionSettingsToLockScreen)) {
            return false;
        }
        ActionSettingsToLockScreen actionSettingsToLockScreen = (ActionSettingsToLockScreen) obj;
        return this.enableSetup == actionSettingsToLockScreen.enableSetup;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the hash
        // agrees with equals, which compares only the flag.
        return this.enableSetup ? 1231 : 1237;
    }

    @Override
    public final String toString() {
        // For example, new ActionSettingsToLockScreen(true) prints
        // "ActionSettingsFragmentToLockScreenFragment(enableSetup=true)".
        StringBuilder sb = new StringBuilder("ActionSettingsFragmentToLockScreenFragment(enableSetup=");
        sb.append(this.enableSetup);
        sb.append(")");
        return sb.toString();
    }
}
