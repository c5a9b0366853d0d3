package cyou.alrira.alrira.fragments

import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.GameListAdapter
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.commons.models.PrimitiveData
import java.io.File

/*
 * What the toolbar's library menu asks of the launcher: engine filter, sort, search, reload and
 * adding a game from a folder.
 */

/** The engine filter in use (pendingItems holds the chosen engine name), or the "all" entry. */
val LauncherFragment.filterName: String
    get() = pendingItems.firstOrNull()?.toString() ?: resources.getStringArray(R.array.filter_values)[0]

/** Index 0 of filter_values shows every engine; the others keep that engine's games only. */
fun LauncherFragment.setFilter(index: Int) {
    val filters = resources.getStringArray(R.array.filter_values)
    pendingItems = if (index <= 0) arrayListOf() else arrayListOf(filters[index])
    adapter.applyParentFilter()
    if (pendingItems.isNotEmpty()) {
        val type = AppHelpers.getConfigStore().engineNames.entries.firstOrNull { it.value == filters[index] }?.key
        adapter.visibleGames.removeAll { it.type != type }
    }
    adapter.notifyDataSetChanged()
}

/** Sorts by sort_mode_values[index] (the first one when the index is unknown) and keeps the choice. */
fun LauncherFragment.sortGames(index: Int, progressDialog: MaterialDialog) {
    val sortValues = resources.getStringArray(R.array.sort_mode_values)
    val sortBy = sortValues.getOrElse(index) { sortValues[0] }
    val settings = AppHelpers.getSettings()
    settings.app["sort"] = PrimitiveData(null, sortBy, null)
    SettingsFactory.save(settings, null)
    adapter.sortGames(requireContext(), sortBy)
    progressDialog.dismiss()
}

/** Keeps the games of the current folder whose title holds text; an empty text shows them all. */
fun LauncherFragment.searchGames(text: String, caseSensitive: Boolean, progressDialog: MaterialDialog) {
    adapter.applyParentFilter()
    if (text.isNotBlank()) {
        adapter.visibleGames.removeAll { !it.title.contains(text.trim(), ignoreCase = !caseSensitive) }
    }
    adapter.notifyDataSetChanged()
    progressDialog.dismiss()
}

/** Reloads the library from the game map and shows its top level again. */
fun LauncherFragment.moveForward() {
    games.addAll(LauncherUtils.getGameList())
    adapter = GameListAdapter(games.filter { it.parentGame.isNullOrBlank() }.toCollection(ArrayList()), games, defaultIndex)
    refreshLayout()
}

/** Adding a game from a folder starts with its title, as the folder's name. */
fun LauncherFragment.promptGameTitle(folder: File) {
    gameEntry = SimpleGameEntry(folder = folder.absolutePath, title = folder.name)
    showGameEntryDialog(requireContext())
}
