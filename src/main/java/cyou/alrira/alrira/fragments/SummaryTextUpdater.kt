package cyou.alrira.alrira.fragments

import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton
import cyou.alrira.alrira.R
import kotlin.jvm.internal.Ref

/**
 * Kind 0 ends a sort of the catalog list: the list refreshes and the progress dialog in target
 * closes, posted to the main thread. Kind 1 shows the catalog list's chosen types on the button in
 * target ("All types" when none is chosen).
 */
class SummaryTextUpdater(
    private val fragment: Fragment,
    private val target: Any,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> SortApplyTask.postAdapterRefresh(
                fragment as CatalogListFragment,
                target as Ref.ObjectRef<MaterialDialog?>
            )
            else -> {
                val fragment = fragment as CatalogListFragment
                (target as MaterialButton).text = if (fragment.prefixes.isEmpty()) {
                    fragment.getString(R.string.catalog_filter_all_types)
                } else {
                    fragment.prefixes.joinToString(", ")
                }
            }
        }
    }
}
