/*
 * Builds the catalog screen's game list. It forces the system language onto the activity's
 * resources, copies and sorts the host CatalogActivity's items, optionally narrows them to one tag
 * from the fragment arguments, and hands them to a GameAdapter. The public fields are shared state
 * that SortApplyTask and SortCheckboxTask read and rewrite when the filter dialog is confirmed or
 * reset, so onCreateView must have run before either task touches gamesListView.
 */
package cyou.alrira.alrira.fragments

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.CatalogActivity
import cyou.alrira.alrira.adapters.GameAdapter
import cyou.alrira.alrira.adapters.GameComparator
import cyou.alrira.alrira.utilities.GameEntry
import java.util.Locale

class CatalogListFragment : Fragment() {
    lateinit var gamesListView: RecyclerView
    lateinit var gameList: MutableList<GameEntry>
    /**
     * Runtime labels chosen in the filter dialog; SortCheckboxTask maps them to entry prefixes and
     * SortApplyTask clears them.
     */
    var prefixes = ArrayList<String>()
    /**
     * Sort key passed to GameAdapter.sortGames, and saved as the catalogSort setting when the
     * dialog's checkbox is ticked.
     */
    var sortMode = ""
    var searchQuery = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireActivity()
        // Only the language is kept, so a system locale such as pt-BR becomes plain pt; it is
        // applied before inflating so strings resolve in it.
        val locale: Locale = Locale(Resources.getSystem().configuration.locale.language)
        val resources: Resources = context.resources
        val config: Configuration = Configuration(resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)
        context.baseContext
            .resources
            .updateConfiguration(config, context.baseContext.resources.displayMetrics)
        val view =
            inflater.inflate(R.layout.fragment_catalog_list, container, false)
        gameList = (requireActivity() as CatalogActivity)
            .items
            .sortedWith(GameComparator(4)).toMutableList()
        val tag = arguments?.getString("tag")
        if (tag != null && tag.isNotEmpty()) {
            (requireActivity() as CatalogActivity).applyBarTitle(
                tag + " " +
                        requireActivity().resources.getString(R.string.catalog_games_tag)
            )
            val filteredGameList:ArrayList<GameEntry> = arrayListOf()
            for (e in gameList) {
                // Tags are a semicolon list matched exactly: tags "Puzzle;RPG" match tag "RPG" but
                // not "RP". Null tags give null, which is not true, so that game is dropped.
                if (e.tags?.split(";")?.contains(tag)==true) {
                    filteredGameList.add(e)
                }
            }
            gameList = filteredGameList.toMutableList()
        } else {
            (requireActivity() as CatalogActivity).applyBarTitle(
                requireActivity().resources.getString(
                    R.string.catalog_games_tag
                )
            )
        }

        gamesListView = view.findViewById(R.id.games_list)
        val fab: FloatingActionButton = view.findViewById(R.id.fab)
        fab.setOnClickListener(FragmentClickListener(this, 3))

        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = RecyclerView.VERTICAL
        gamesListView.layoutManager = layoutManager
        val adapter = GameAdapter().apply {
            games = gameList
            // A separate full copy that the dialog tasks copy back into games to undo earlier
            // filtering.
            filteredGames = ArrayList<GameEntry>().apply { addAll(0, games) }
        }
        gamesListView.adapter = adapter

        return view
    }
}
