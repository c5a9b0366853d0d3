/*
 * Shows the settings_saved snackbar on MainActivity's window decor view. The cast throws if the
 * fragment is hosted by any other activity.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.utilities.LauncherUtils

suspend fun SettingsFragment.showSettingsSavedSnackbar() {
    LauncherUtils.showSnackbar(
        this.requireContext(),
        (this@showSettingsSavedSnackbar.requireActivity() as MainActivity).window.decorView,
        R.string.settings_saved
    )
}
