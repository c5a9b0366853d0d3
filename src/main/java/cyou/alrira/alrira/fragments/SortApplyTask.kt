package cyou.alrira.alrira.fragments

import android.os.Handler
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import com.fasterxml.jackson.annotation.I_2
import com.google.android.material.button.MaterialButton
import cyou.alrira.alrira.adapters.CatalogListItemAdapter
import app.AppHelpers
import kotlin.jvm.internal.Ref

/**
 * Clears the runtime filters and sort mode and restores the full list. Then it sorts by the stored
 * "catalogSort" setting.
 */
class SortApplyTask(
    private val fragment: CatalogListFragment,
    private val sortList: List<String>,
    private val sortingButton: MaterialButton,
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>
) {
    fun run() {
        fragment.prefixes.clear()
        fragment.sortMode = ""
        // The fallback is the first sort option, so an empty sortList throws here.
        val s = I_2.t(AppHelpers.getSettings().app, "catalogSort", sortList[0])
        sortingButton.text = s
        (fragment.gamesListView.adapter as CatalogListItemAdapter).games.clear()
        (fragment.gamesListView.adapter as CatalogListItemAdapter).games.addAll(
            0, (fragment.gamesListView.adapter as CatalogListItemAdapter).filteredGames
        )
        (fragment.gamesListView.adapter as CatalogListItemAdapter).notifyDataSetChanged()
        // requireContext throws once the fragment is detached, so the sort is skipped then.
        if (!fragment.isDetached) {
            (fragment.gamesListView.adapter as CatalogListItemAdapter).sortGames(
                fragment.requireContext(),
                s,
                SummaryTextUpdater(fragment, progressDialog, 0)
            )
        }
    }

    companion object {
        fun refreshAdapterAndDismiss(
            fragment: CatalogListFragment,
            progressDialog: Ref.ObjectRef<MaterialDialog?>
        ) {
            val gameAdapter = fragment.gamesListView.adapter as CatalogListItemAdapter
            gameAdapter.notifyDataSetChanged()
            // The dialog must be assigned before this runs, or the !! throws.
            progressDialog.element!!.dismiss()
        }

        fun postAdapterRefresh(
            fragment: CatalogListFragment,
            progressDialog: Ref.ObjectRef<MaterialDialog?>
        ) {
            // Posts to the main looper so the refresh runs on the main thread.
            Handler(Looper.getMainLooper()).post(CatalogFilterRunnable(fragment, progressDialog, 0))
        }
    }
}
