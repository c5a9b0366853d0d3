package cyou.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.color.colorChooser
import cyou.alrira.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref

/**
 * The theme colour button of the settings screen: param1 is the SettingsFragment, param2 the
 * IntArray of offered colours, param3 the ThemeConfig and param4 the Ref holding the Settings.
 * They are cast unchecked, so a mismatch throws ClassCastException on click.
 */
class DialogClickListener(
    private val param1: Any,
    private val param2: Any,
    private val param3: Any,
    private val param4: Any,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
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
