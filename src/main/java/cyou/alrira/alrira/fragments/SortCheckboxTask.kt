package cyou.alrira.alrira.fragments

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.work.C
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.checkbox.MaterialCheckBox
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.CatalogListItemAdapter
import cyou.alrira.alrira.adapters.ForwardingConsumer
import cyou.alrira.alrira.adapters.GameListCallback
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.GameUtils
import app.AppHelpers
import kotlin.jvm.internal.Ref

/**
 * Optionally saves the sort mode. It then restores the full list, applies the runtime filters,
 * sorts, and applies the search query before refreshing on the main thread.
 */
class SortCheckboxTask(
    private val sortingCheckBox: MaterialCheckBox,
    private val fragment: CatalogListFragment,
    private val progressDialog: Ref.ObjectRef<MaterialDialog?>
) {
    fun run() {
        // The sort mode is saved only when the checkbox is ticked.
        if (sortingCheckBox.isChecked) {
            val settings = AppHelpers.getSettings()
            settings.app["catalogSort"] = C.h0(fragment.sortMode)
            SettingsFactory.save(settings, null)
        }
        (fragment.gamesListView.adapter as CatalogListItemAdapter).games.clear()
        (fragment.gamesListView.adapter as CatalogListItemAdapter).games.addAll(
            0, (fragment.gamesListView.adapter as CatalogListItemAdapter).filteredGames
        )
        (fragment.gamesListView.adapter as CatalogListItemAdapter).notifyDataSetChanged()
        if (!fragment.isDetached) {
            // Maps the displayed runtime labels to the prefixes stored in game entries
            val runtimes = fragment.requireContext().resources.getStringArray(
                R.array.catalog_runtimes
            ).toList()
            // Keys follow the resource array's order. An array with fewer than six labels throws
            // here.
            val runtimeNames = mapOf(
                runtimes[0] to "Ren'Py",
                runtimes[1] to "RPGM",
                runtimes[2] to "HTML",
                runtimes[3] to "Flash",
                runtimes[4] to "VN",
                runtimes[5] to "Completed"
            )
            // A label missing from the map becomes null. The loop below treats a null as a prefix
            // no game contains, so every game is excluded.
            val selectedRuntimes = fragment.prefixes.map { runtimeNames[it] }
            // With no selected runtimes, the restored full list is kept unfiltered.
            if (selectedRuntimes.isNotEmpty()) {
                val gameList = (ArrayList<GameEntry>()).apply {
                    // parallelStream needs API 24, which is the first level above M (23).
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        (fragment.gamesListView.adapter as CatalogListItemAdapter).games.parallelStream()
                            .forEach(ForwardingConsumer(GameListCallback(selectedRuntimes, 0, this), 0))
                    } else {
                        for (game in (fragment.gamesListView.adapter as CatalogListItemAdapter).games) {
                            val prefixes = game.prefixes
                            val selected = selectedRuntimes.map {i -> prefixes.split(";").contains(i)}.toMutableList()
                            // A game is kept only if it has every selected prefix. For example,
                            // selecting RPGM and Completed keeps "RPGM;Completed" but drops
                            // "RPGM;HTML".
                            if (!selected.contains(false)) {
                                add(game)
                            }
                        }
                    }
                }
                (fragment.gamesListView.adapter as CatalogListItemAdapter).games = gameList
            }

            if (!fragment.isDetached) {
                (fragment.gamesListView.adapter as CatalogListItemAdapter).sortGames(
                    fragment.requireContext(), fragment.sortMode
                ) { }
                // The search runs after the sort, and only results scoring below 0.35 are kept.
                if (!fragment.searchQuery.isBlank()) {
                    val results = GameUtils.fuzzySearch(
                        fragment.searchQuery,
                        (fragment.gamesListView.adapter as CatalogListItemAdapter).games
                    )
                        .filter { it.value < 0.35 }
                    (fragment.gamesListView.adapter as CatalogListItemAdapter).games =
                        results.map { it.key }.toMutableList()
                }
                val handler = Handler(Looper.getMainLooper())
                // The adapter refresh is posted to the main looper rather than run here.
                handler.post(CatalogFilterRunnable(fragment, progressDialog, 1))
            }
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
    }
}
