package cyou.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import cyou.alrira.commons.models.Settings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The theme and screen timeout buttons: a single-choice list of labels, the pick saved on the IO
 * dispatcher by updateThemeName or updateScreenTimeout.
 */
class FilterDialogClickListener private constructor(
    private val fragment: SettingsFragment,
    private val labels: List<String>,
    private val selected: () -> Int,
    private val save: suspend (index: Int, label: CharSequence) -> Unit,
) : View.OnClickListener {
    /** Theme: labels shown, keys (their order) stored. */
    constructor(
        fragment: SettingsFragment,
        labels: List<String>,
        themes: Map<String, String>,
        settings: Ref.ObjectRef<Settings>,
        keys: List<String>,
    ) : this(
        fragment, labels,
        { keys.indexOf(settings.element.themeConfig?.name) },
        { index, _ -> fragment.updateThemeName(keys, index, settings) },
    )

    /** Screen timeout: labels shown, the minutes of timeouts[label] stored. */
    constructor(
        fragment: SettingsFragment,
        minutes: List<Int>,
        settings: Ref.ObjectRef<Settings>,
        labels: List<String>,
        timeouts: Map<String, Int>,
    ) : this(
        fragment, labels,
        { minutes.indexOf(settings.element.app["screenTimeout"]?.intValue ?: 0) },
        { _, label -> fragment.updateScreenTimeout(settings, timeouts, label) },
    )

    override fun onClick(view: View?) {
        val dialog = MaterialDialog(fragment.requireContext())
        dialog.listItemsSingleChoice(items = labels, initialSelection = selected()) { _, index, label ->
            CoroutineScope(Dispatchers.IO).launch { save(index, label) }
        }
        dialog.show()
    }
}
