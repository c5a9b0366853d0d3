package cyou.alrira.alrira.fragments

import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton

/**
 * The selection of a filter dialog's list: kind 0 takes the sort order picked in the catalog list's
 * single-choice list (index, text) and shows it on the sort button in target, kind 2 the same for
 * the library's sort order (LauncherFragment.tempPath); the multi-choice
 * kinds keep the checked texts, kind 1 as the catalog list's tags (prefixes), kind 3 as the
 * library's engines (pendingItems, which FilterGames reads), then run target, the filter's summary
 * text updater (ListActionClickListener).
 */
class DialogSelectionCallback(
    private val fragment: Fragment,
    private val target: Any,
    private val kind: Int,
) : Function3<MaterialDialog, Any?, Any?, Unit> {
    override fun invoke(dialog: MaterialDialog, index: Any?, text: Any?) {
        if (kind == 0) {
            val fragment = fragment as CatalogListFragment
            fragment.sortMode = text.toString()
            (target as MaterialButton).text = fragment.sortMode
            return
        }
        if (kind == 2) {
            // The library's sort order, the sort key that FilterGames reads.
            val fragment = fragment as LauncherFragment
            fragment.tempPath = text.toString()
            (target as MaterialButton).text = fragment.tempPath
            return
        }
        val chosen = (text as List<*>).map { it.toString() }
        if (kind == 1) {
            (fragment as CatalogListFragment).prefixes = ArrayList(chosen)
        } else {
            (fragment as LauncherFragment).pendingItems = ArrayList(chosen)
        }
        (target as () -> Unit)()
    }
}
