package cyou.alrira.alrira.fragments

import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog

/**
 * What a filter list's choice keeps (ListActionClickListener): kind 1 the catalog list's tags
 * (prefixes), kind 3 the library's engines (pendingItems, which FilterGames reads); then update,
 * the filter's summary text updater, runs.
 */
class DialogSelectionCallback(private val fragment: Fragment, private val update: Any, private val kind: Int) :
    Function3<MaterialDialog, Any?, Any?, Unit> {
    override fun invoke(dialog: MaterialDialog, indices: Any?, items: Any?) {
        val chosen = (items as List<*>).map { it.toString() }
        if (kind == 1) {
            (fragment as CatalogListFragment).prefixes = ArrayList(chosen)
        } else {
            (fragment as LauncherFragment).pendingItems = ArrayList(chosen)
        }
        (update as () -> Unit)()
    }
}
