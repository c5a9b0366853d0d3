/*
 * Loads the known game entries, then posts to the main looper to attach a MatchAdapter over them
 * to the title field for autocomplete.
 */
package cyou.alrira.alrira.fragments

import android.os.Handler
import android.os.Looper
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.GameListLoader

/** Load the known game entries and hand them to the main thread. */
internal fun LauncherFragment.loadGameTitles(gameVersionLay: TextInputLayout) {
    val context = requireContext()
    val gameList = GameListLoader.loadGameEntries(context)
    val gameListTitles = gameList.map { it.title }
    val handler = Handler(Looper.getMainLooper())
    // The adapter is attached on the main looper because it changes a view.
    handler.post {
        onGameListLoaded(gameList, gameVersionLay)
    }
}

internal fun LauncherFragment.onGameListLoaded(
    gameList: List<GameEntry>,
    gameVersionLay: TextInputLayout,
) {
    val context = requireContext()
    // If the title field isn't an AutoCompleteTextView, no suggestions are wired up.
    val titleInput = gameTitleLay.editText as? AutoCompleteTextView ?: return
    val adapter = MatchAdapter(context, R.layout.search_dropdown_item, gameList)
    // With a threshold of 1, suggestions appear after the first typed character.
    titleInput.threshold = 1
    titleInput.setAdapter(adapter)
}
