package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.utilities.GameListLoader

/** The title dialog's suggestions: the catalog's games (LauncherFragment.suggestions). */
internal fun LauncherFragment.loadTitleSuggestions() {
    // requireContext throws unless the fragment is attached, so call only while attached.
    suggestions = GameListLoader.loadGameEntries(requireContext())
    suggestions.map { it.title }
}
