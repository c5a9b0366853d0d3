/*
 * Turns a checkbox change into an update on its host fragment, or, for settings, into navigation
 * to the lock screen.
 */
package cyou.alrira.alrira.fragments

import android.os.Bundle
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity

/**
 * impl 0 expects a PrivacyPolicySlideFragment and 1 expects a SettingsFragment. Any other value
 * expects a TOSFragment, and a wrong host fails the cast.
 */
class SettingsCheckedListener(
    val host: Fragment,
    val impl: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (impl) {
            0 -> (host as PrivacyPolicySlideFragment).policyAccepted = isChecked
            1 -> {
                val fragment = host as SettingsFragment
                // Only checking the box opens the lock screen in setup mode. Unchecking it does
                // nothing in this branch.
                if (isChecked) {
                    (fragment.requireActivity() as MainActivity).setLockedToolbar()
                    (fragment.requireActivity() as MainActivity)
                        .navController
                        .navigate(R.id.lockScreenFragment, Bundle().apply {
                            // The key must match the one LockScreenFragmentArgs.fromBundle reads,
                            // which falls back to false if the key is missing.
                            putBoolean("enableSetup", true)
                        })
                }
            }
            else -> (host as TOSFragment).policyRespected = isChecked
        }
    }
}
