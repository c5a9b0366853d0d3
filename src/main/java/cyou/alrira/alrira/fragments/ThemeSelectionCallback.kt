/*
 * Takes the index picked in a theme dialog and applies it through updateThemeColor on a background
 * coroutine; when that job ends, with or without an exception, SettingsActionCallback with action
 * 3 receives the cause.
 */
package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager.ThemeConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ThemeSelectionCallback(
    private val themeConfig: ThemeConfig,
    private val categoryRef: Ref.ObjectRef<Settings>,
    private val fragment: SettingsFragment
) : (MaterialDialog, Int) -> Unit {
    override fun invoke(dialog: MaterialDialog, which: Int) {
        CoroutineScope(Dispatchers.Default).launch {
            fragment.updateThemeColor(themeConfig, which, categoryRef)
        }.invokeOnCompletion(
            SettingsActionCallback(
                fragment,
                3
            )
        )
    }
}
