/*
 * Handles each lock screen keypad button, with keyIndex picking the action: digit keys append to
 * the PIN field while it is shorter than maxPinLength, key 5 removes the last character, and key 4
 * submits. On submit the PIN is hashed with SHA-256 and either saved as the new password during
 * setup or checked against the saved one. A completed setup or a match marks the app initialized,
 * moves on from the lock screen and tries to load the banner ad.
 */
package cyou.alrira.alrira.fragments

import android.content.Context
import android.view.View
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.AdUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import app.AppHelpers
import cyou.alrira.commons.models.PrimitiveData
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.security.MessageDigest

class KeypadClickListener(val fragment: LockScreenFragment, val keyIndex: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Key indices don't follow digit order: 0 gives 0, 1 to 3 give 7 to 9, 6 to 10 give 1 to
        // 5, and any other index falls to the else branch and gives 6.
        when (keyIndex) {
            6 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("1")
            7 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("2")
            8 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("3")
            9 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("4")
            10 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("5")
            1 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("7")
            2 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("8")
            3 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("9")
            0 -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("0")
            5 -> if (fragment.passwordField.text.length > 0) fragment.passwordField.text =
                fragment.passwordField.text.subSequence(0, (fragment.passwordField.text.length - 1))

            4 -> {
                // Since digit keys stop appending at maxPinLength, passing this check means the
                // PIN has exactly that length; with maxPinLength 4 and 3 digits typed, only the
                // snackbar shows.
                if (fragment.passwordField.text.length < fragment.maxPinLength)
                    LauncherUtils.showSnackbar(fragment.requireContext(), fragment.requireView(), R.string.four_digits_required)
                else {
                    val plain = fragment.passwordField.text.toString()
                    val bytes = MessageDigest
                        .getInstance("SHA-256")
                        .digest(plain.toByteArray())
                    val input = ByteArrayInputStream(bytes)
                    // The 32 digest bytes are read back as UTF-8 text, and this string is what
                    // gets stored and compared.
                    val digest = BufferedReader(InputStreamReader(input, "UTF-8")).readText()
                    if (fragment.viewModelDelegate.enableSetup) {
                        // The password lives in private preferences named by the fragment's
                        // logTag, under the key password; apply writes it asynchronously.
                        val editor = fragment.requireContext().getSharedPreferences(fragment.logTag, Context.MODE_PRIVATE).edit()
                        editor.putString("password", digest)
                        editor.apply()
                        // Update the setting to enable lockscreen
                        val settings = AppHelpers.getSettings()
                        // Setup also switches the lockscreen setting on and persists it before
                        // navigating away.
                        settings.app["lockscreen"] = PrimitiveData(null, null, true)
                        SettingsFactory.save(settings, null)
                        AlriRa.initialized = true
                        (fragment.requireActivity() as MainActivity).navController.navigate(R.id.action_lockScreenFragment_to_fileSelectFragment, null)
                        (fragment.requireActivity() as MainActivity).setSelectToolbar()
                        val activity = fragment.requireActivity() as MainActivity
                        try {
                            // The banner is loaded only after navigation, into the activity's main
                            // banner layout.
                            AdUtils.loadBanner(activity.mainBannerAdLay)
                        } catch (e: Exception) {
                            // The banner is optional; failures are ignored
                        }
                    } else {
                        val preferences = fragment.requireContext().getSharedPreferences(fragment.logTag, Context.MODE_PRIVATE)
                        // With no saved password the default is an empty string, which never
                        // equals the non-empty digest text, so the incorrect PIN snackbar shows.
                        val storedPlain = preferences.getString("password", "")
                        if (storedPlain.equals(digest)) {
                            AlriRa.initialized = true
                            (fragment.requireActivity() as MainActivity).navController.navigate(R.id.action_lockScreenFragment_to_fileBrowserFragment, null)
                            (fragment.requireActivity() as MainActivity).setNormalToolbar()
                            val activity = fragment.requireActivity() as MainActivity
                            try {
                                AdUtils.loadBanner(activity.mainBannerAdLay)
                            } catch (e: Exception) {
                                // The banner is optional; failures are ignored
                            }
                        } else {
                            // A wrong PIN leaves the typed digits in the field.
                            LauncherUtils.showSnackbar(fragment.requireContext(), fragment.requireView(), R.string.incorrect_pin)
                        }
                    }
                }
            }

            else -> if (fragment.passwordField.text.length < fragment.maxPinLength) fragment.passwordField.append("6")
        }
    }
}
