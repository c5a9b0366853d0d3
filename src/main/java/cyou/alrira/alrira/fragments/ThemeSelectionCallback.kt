package cyou.alrira.alrira.fragments

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.theme.ThemeManager.ThemeConfig
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ThemeSelectionCallback(
    private val themeConfig: ThemeConfig,
    private val categoryRef: Ref.ObjectRef<List<Map<String, String>>>,
    private val fragment: SettingsFragment
) : Function2<MaterialDialog, Int, Any> {
    override fun invoke(dialog: MaterialDialog, which: Int): Any {
        // The theme is applied off the main thread. SettingsActionCallback(3) runs on completion,
        // whether the job finished, failed or was cancelled.
        CoroutineScope(Dispatchers.Default).launch {
            applyThemeSelection(themeConfig, which, categoryRef)
        }.invokeOnCompletion(
            SettingsActionCallback(
                fragment,
                3
            )
        )
        // Unit is returned because the callback type declares Any.
        return Unit
    }
}
