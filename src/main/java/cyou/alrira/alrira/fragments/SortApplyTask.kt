/*
 * Resets the catalog list from its filter dialog. It clears the runtime labels and sort mode,
 * copies the adapter's full list back into games, and re-sorts by the stored catalogSort setting.
 * The progress dialog lives in a shared Ref.ObjectRef, so it is read when the click happens rather
 * than captured at construction. The companion helpers refresh the adapter and close that dialog,
 * one of them by posting to the main thread.
 */
package cyou.alrira.alrira.fragments

import android.os.Handler
import android.os.Looper
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.button.MaterialButton
import cyou.alrira.alrira.adapters.GameAdapter
import app.AppHelpers
import cyou.alrira.commons.models.getStringSetting
import kotlin.jvm.internal.Ref

/**
 * The reset button of the catalog list's filter dialog: clears the runtime filters and sort mode
 * and restores the full list. Then it sorts by the stored "catalogSort" setting.
 */
class SortApplyTask(
    private val fragment: CatalogListFragment,
    private val sortList: List<String>,
    private val sortingButton: MaterialButton,
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // If the holder is still empty no dialog shows, but refreshAdapterAndDismiss later uses !!
        // and needs it set.
        progressDialog.element?.show()
        run()
    }

    fun run() {
        fragment.prefixes.clear()
        fragment.sortMode = ""
        // Falls back to the first sort label, so sortList must not be empty.
        val s = getStringSetting(AppHelpers.getSettings().app, "catalogSort", sortList[0])
        sortingButton.text = s
        (fragment.gamesListView.adapter as GameAdapter).games.clear()
        (fragment.gamesListView.adapter as GameAdapter).games.addAll(
            0, (fragment.gamesListView.adapter as GameAdapter).filteredGames
        )
        (fragment.gamesListView.adapter as GameAdapter).notifyDataSetChanged()
        // Sorting needs requireContext, so it is skipped once the fragment is detached.
        if (!fragment.isDetached) {
            (fragment.gamesListView.adapter as GameAdapter).sortGames(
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
            val gameAdapter = fragment.gamesListView.adapter as GameAdapter
            gameAdapter.notifyDataSetChanged()
            progressDialog.element!!.dismiss()
        }

        fun postAdapterRefresh(
            fragment: CatalogListFragment,
            progressDialog: Ref.ObjectRef<MaterialDialog?>
        ) {
            Handler(Looper.getMainLooper()).post(CatalogFilterRunnable(fragment, progressDialog, 0))
        }
    }
}
