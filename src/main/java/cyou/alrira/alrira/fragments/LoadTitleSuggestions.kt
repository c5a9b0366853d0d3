package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.utilities.GameListLoader

private fun LauncherFragment.loadTitleSuggestions() {
    // requireContext throws unless the fragment is attached, so call only while attached.
    titleSuggestions = GameListLoader.loadGameEntries(requireContext())
    titleSuggestions.map { it.title }
}
