package cyou.alrira.alrira.fragments

import android.net.Uri
import app.AppHelpers
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.GameListAdapter
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.commons.models.getStringSetting
import java.io.File
import kotlin.jvm.internal.Ref

/*
 * What the toolbar's library menu asks of the launcher under the names MainActivity calls: the
 * sort dialog's engine filter, Apply and Search (done by FilterGames and FilterSortTask), reload and
 * adding a game from a folder.
 */

/** The engine filter in use (pendingItems holds the chosen name of R.array.engines), or "all". */
val LauncherFragment.filterName: String
    get() = pendingItems.firstOrNull()?.toString() ?: resources.getStringArray(R.array.filter_values)[0]

/** Index 0 of filter_values is every engine, index i the engine R.array.engines[i - 1]. */
fun LauncherFragment.setFilter(index: Int) {
    pendingItems = if (index <= 0) arrayListOf() else arrayListOf(resources.getStringArray(R.array.engines)[index - 1])
}

/** Apply: sorts by sort_mode_values[index] (the first one when unknown), kept, and filters. */
fun LauncherFragment.sortGames(index: Int, progressDialog: MaterialDialog) {
    val sortValues = resources.getStringArray(R.array.sort_mode_values)
    tempPath = sortValues.getOrElse(index) { sortValues[0] }
    filterGames(true, "", Ref.ObjectRef<MaterialDialog>().apply { element = progressDialog })
}

/**
 * Search: FilterGames' title search in the saved sort order; an empty text shows the whole library
 * again (FilterSortTask). The search ignores case, so caseSensitive changes nothing.
 */
fun LauncherFragment.searchGames(text: String, caseSensitive: Boolean, progressDialog: MaterialDialog) {
    val sortValues = resources.getStringArray(R.array.sort_mode_values).toList()
    val dialogRef = Ref.ObjectRef<MaterialDialog>().apply { element = progressDialog }
    if (text.isBlank()) return FilterSortTask(this, sortValues, null, dialogRef)()
    tempPath = getStringSetting(AppHelpers.getSettings().app, "sort", sortValues[0])
    filterGames(false, text, dialogRef)
}

/** Reloads the library from the game map and shows its top level again. */
fun LauncherFragment.moveForward() {
    games.addAll(LauncherUtils.getGameList())
    adapter = GameListAdapter(games.filter { it.parentGame.isNullOrBlank() }.toCollection(ArrayList()), games, defaultIndex)
    refreshLayout()
}

/**
 * Adding a game from a folder goes on from its executable as from an opened file: the folder's
 * .exe, else a file the executable chooser offers (MultiActionDialogCallback 3), else Game.exe as
 * for an imported archive.
 */
fun LauncherFragment.promptGameTitle(folder: File) {
    val files = folder.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()
    val executable = files.firstOrNull { it.extension.lowercase() == "exe" }
        ?: files.firstOrNull { MultiActionDialogCallback(3)(it) as Boolean } ?: File(folder, "Game.exe")
    showTitleDialogWithIntent(requireContext(), Uri.fromFile(executable))
}
