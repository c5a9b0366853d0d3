package cyou.alrira.alrira.fragments

import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton

/**
 * The selection of the catalog list's filter dialog lists: kind 0 takes the sort order picked in a
 * single-choice list (index, text) and shows it on the sort button; kind 1 takes the types checked
 * in a multi-choice list (indices, texts) as the fragment's prefixes and updates the type button
 * through the SummaryTextUpdater in target.
 */
class DialogSelectionCallback(
    private val fragment: Fragment,
    private val target: Any,
    private val kind: Int,
) : Function3<MaterialDialog, Any, Any, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Any, text: Any) {
        when (kind) {
            0 -> {
                val fragment = fragment as CatalogListFragment
                fragment.sortMode = text.toString()
                (target as MaterialButton).text = fragment.sortMode
            }
            else -> {
                val fragment = fragment as CatalogListFragment
                fragment.prefixes = ArrayList((text as List<*>).map { it.toString() })
                (target as SummaryTextUpdater)()
            }
        }
    }
}
