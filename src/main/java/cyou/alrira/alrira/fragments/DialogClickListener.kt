package cyou.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.color.colorChooser
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.CatalogActivity
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The type picks a dialog and fixes what param1..param4 must hold: 0 signs in from the catalog's
 * login dialog, 1 picks the catalog list's sort order, 2 the library's (no caller), and any other
 * value is the settings screen's theme colour button (the SettingsFragment, the IntArray of offered colours, the
 * ThemeConfig and the Ref holding the Settings). They are cast unchecked, so a mismatch throws
 * ClassCastException on click.
 */
class DialogClickListener(
    private val param1: Any,
    private val param2: Any,
    private val param3: Any,
    private val param4: Any,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                val loginUsername = param1 as TextInputLayout
                val loginPassword = param2 as TextInputLayout
                val fragment = param3 as CatalogHomeFragment
                val loginDialog = param4 as MaterialDialog

                // The fields are read on the main thread before the IO launch. A missing editText
                // or text gives null here, and null is passed on as is.
                val username = loginUsername.editText?.text?.toString()
                val password = loginPassword.editText?.text?.toString()

                CoroutineScope(Dispatchers.IO).launch {
                    submitLogin(fragment, username, password, loginDialog)
                }
            }
            1 -> {
                val fragment = param1 as CatalogListFragment
                val sortValues = param2 as List<String>
                // If selectedValue is not in sortValues, indexOf gives -1, and that is passed as
                // the initial selection.
                val selectedValue = param3 as String
                val filterButton = param4 as MaterialButton

                val dialog = MaterialDialog(fragment.requireContext())
                // The labels come from R.array.catalog_sort_options, so its order must match
                // sortValues for the preselected index to point at the right entry.
                dialog.listItemsSingleChoice(
                    res = R.array.catalog_sort_options,
                    initialSelection = sortValues.indexOf(selectedValue),
                    selection = DialogSelectionCallback(fragment, filterButton, 0)
                )
                dialog.positiveButton(res = R.string.ok)
                dialog.show()
            }
            2 -> {
                val fragment = param1 as LauncherFragment
                val options = param2 as List<String>
                val selectedValue = param3 as String
                val filterButton = param4 as MaterialButton

                val dialog = MaterialDialog(fragment.requireContext())
                dialog.listItemsSingleChoice(
                    res = R.array.launcher_sort_options,
                    initialSelection = options.indexOf(selectedValue),
                    selection = DialogSelectionCallback(fragment, filterButton, 2)
                )
                dialog.positiveButton(res = R.string.ok)
                dialog.show()
            }
            else -> {
                val settingsFragment = param1 as SettingsFragment
                val colorsArray = param2 as IntArray
                val themeConfig = param3 as ThemeManager.ThemeConfig
                val currentTheme = param4 as Ref.ObjectRef<*>

                SafeDialog(settingsFragment.requireContext()).apply {
                    title(R.string.theme)
                    colorChooser(
                        colors = colorsArray,
                        initialSelection = settingsFragment.themeColor,
                        allowCustomArgb = true,
                        showAlphaSelector = false,
                        selection = ThemeSelectionCallback(themeConfig, currentTheme as Ref.ObjectRef<Settings>, settingsFragment)
                    )
                    positiveButton(R.string.choose)
                    show()
                }
            }
        }
    }
}

/**
 * Signs in with the catalog API on the calling (IO) thread. On the main thread the login dialog
 * then closes and home greets the user, or the API's error is shown and the dialog stays open.
 */
suspend fun submitLogin(fragment: CatalogHomeFragment, username: String?, password: String?, loginDialog: MaterialDialog) {
    val api = (fragment.requireActivity() as CatalogActivity).catalogApi
    val user = api?.login(username.orEmpty(), password.orEmpty())
    withContext(Dispatchers.Main) {
        if (user == null) {
            fragment.showErrorDialog(api?.lastError)
        } else {
            loginDialog.dismiss()
            fragment.welcomeTextView.text = fragment.getString(R.string.welcome, user.username, fragment.greeting())
            fragment.loginButton.visibility = View.GONE
        }
    }
}
