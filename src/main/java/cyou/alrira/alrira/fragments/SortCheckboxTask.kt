/*
 * Applies the catalog list's filter dialog. onClick stores the search text before dismissing the
 * dialog, shows the shared progress dialog, then calls run to rebuild the adapter's list. run
 * optionally persists the sort mode, restores the full list from filteredGames, keeps only games
 * carrying every selected runtime prefix, sorts, narrows by fuzzy search and finally posts
 * CatalogFilterRunnable to the main looper. All state comes from the fragment's public fields, so
 * the order matters: filtering must follow the restore, and the search runs on the already sorted
 * list.
 */
package cyou.alrira.alrira.fragments

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.GameAdapter
import cyou.alrira.alrira.adapters.ForwardingConsumer
import cyou.alrira.alrira.adapters.GameListCallback
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.GameUtils
import app.AppHelpers
import cyou.alrira.commons.models.PrimitiveData
import kotlin.jvm.internal.Ref

/**
 * The OK button of the catalog list's filter dialog: takes the search text and closes the dialog,
 * then optionally saves the sort mode. It then restores the full list, applies the runtime
 * filters, sorts, and applies the search query before refreshing on the main thread.
 */
class SortCheckboxTask(
    private val dialog: MaterialDialog,
    private val searchInput: TextInputLayout,
    private val sortingCheckBox: MaterialCheckBox,
    private val fragment: CatalogListFragment,
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>
) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.searchQuery = searchInput.editText?.text?.toString().orEmpty()
        dialog.dismiss()
        progressDialog.element?.show()
        run()
    }

    fun run() {
        if (sortingCheckBox.isChecked) {
            val settings = AppHelpers.getSettings()
            // Saving happens only when the checkbox is ticked; the value is the fragment's current
            // sortMode, which may still be empty.
            settings.app["catalogSort"] = PrimitiveData(null, fragment.sortMode, null)
            SettingsFactory.save(settings, null)
        }
        (fragment.gamesListView.adapter as GameAdapter).games.clear()
        (fragment.gamesListView.adapter as GameAdapter).games.addAll(
            0, (fragment.gamesListView.adapter as GameAdapter).filteredGames
        )
        (fragment.gamesListView.adapter as GameAdapter).notifyDataSetChanged()
        if (!fragment.isDetached) {
            // Maps the displayed runtime labels to the prefixes stored in game entries
            val runtimes = fragment.requireContext().resources.getStringArray(
                R.array.catalog_runtimes
            ).toList()
            // The string array needs at least six entries, or indexing throws.
            val runtimeNames = mapOf(
                runtimes[0] to "Ren'Py",
                runtimes[1] to "RPGM",
                runtimes[2] to "HTML",
                runtimes[3] to "Flash",
                runtimes[4] to "VN",
                runtimes[5] to "Completed"
            )
            // A label absent from the map becomes null, which no prefix list contains, so every
            // game is then dropped.
            val selectedRuntimes = fragment.prefixes.map { runtimeNames[it] }
            if (selectedRuntimes.isNotEmpty()) {
                val gameList = (ArrayList<GameEntry>()).apply {
                    // On API levels above M the stream's forEachOrdered keeps the original
                    // encounter order while handing each game to the consumer built over this
                    // list.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        (fragment.gamesListView.adapter as GameAdapter).games.parallelStream()
                            .forEachOrdered(ForwardingConsumer(GameListCallback(selectedRuntimes, 0, this), 0))
                    } else {
                        for (game in (fragment.gamesListView.adapter as GameAdapter).games) {
                            val prefixes = game.prefixes
                            // A game is kept only if every selected runtime is in its
                            // semicolon-separated prefixes: prefixes "Ren'Py;VN" with Ren'Py and
                            // Completed selected give [true, false], so it is dropped.
                            val selected = selectedRuntimes.map {i -> prefixes.split(";").contains(i)}.toMutableList()
                            if (!selected.contains(false)) {
                                add(game)
                            }
                        }
                    }
                }
                (fragment.gamesListView.adapter as GameAdapter).games = gameList
            }

            // The sort callback is empty; the refresh is posted at the end of this block instead.
            if (!fragment.isDetached) {
                (fragment.gamesListView.adapter as GameAdapter).sortGames(
                    fragment.requireContext(), fragment.sortMode
                ) { }
                if (!fragment.searchQuery.isBlank()) {
                    // Only entries whose fuzzySearch value is under 0.35 survive, and the new list
                    // follows the entry order of the returned map. A blank query skips this step
                    // and keeps the sorted list.
                    val results = GameUtils.fuzzySearch(
                        fragment.searchQuery,
                        (fragment.gamesListView.adapter as GameAdapter).games
                    )
                        .filter { it.value < 0.35 }
                    (fragment.gamesListView.adapter as GameAdapter).games =
                        results.map { it.key }.toMutableList()
                }
                val handler = Handler(Looper.getMainLooper())
                handler.post(CatalogFilterRunnable(fragment, progressDialog, 1))
            }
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
    }
}
