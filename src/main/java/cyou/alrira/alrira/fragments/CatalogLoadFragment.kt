/*
 * Shows a loading screen while the game catalog is prepared off the main thread. onCreateView
 * starts a coroutine that compares the local update stamp with the server's and refreshes the game
 * database when the server's is newer. It then fills the host activity's four game lists and
 * navigates to the catalog screen. The attached flag is set in onAttach and cleared in onDestroy
 * and onDetach; it gates both starting the work and the final navigation. Each view creation also
 * switches the app's locale to the system language.
 */
package cyou.alrira.alrira.fragments

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.CatalogActivity
import cyou.alrira.alrira.models.CatalogAPI
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.GameListLoader
import cyou.alrira.alrira.utilities.updateGameDbBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.net.URL
import java.util.Locale

class CatalogLoadFragment : Fragment() {
    /**
     * True between onAttach and onDestroy/onDetach; the background job checks it before
     * navigating.
     */
    var attached = false
    val catalogUrl = CatalogAPI.at("https://games.example/catalog/last_updated")

    private fun loadCatalog() {
        // Both stamps start at 0. If the server cannot be read, 0 > local is false and no refresh
        // happens. A missing local file with a server stamp of 12.5 gives 12.5 > 0, so the
        // database is refreshed.
        var lastCatalogUpdate: Float = 0.0f
        var serverLastCatalogUpdate: Float = 0.0f
        val f = File("${requireActivity().filesDir.absolutePath}/catalog_last_updated")
        try {
            // A missing or unparsable stamp file is swallowed and leaves the local stamp at 0.
            lastCatalogUpdate = f.readText().toFloat()
        } catch (e: Exception) { }
        try {
            val r = URL(catalogUrl)
            // The whole response body is read as UTF-8 text and must parse as a single float.
            val total = r.readBytes().toString(charset = Charsets.UTF_8)
            serverLastCatalogUpdate = total.toFloat()
        } catch (e: Exception) { }
        // Refresh the local game database when the server catalog is newer. The download runs
        // here, before the database is read below (LauncherUtils.updateGameDb would start it on
        // its own coroutine); a failed download leaves the old database in place.
        if (serverLastCatalogUpdate > lastCatalogUpdate) {
            try {
                updateGameDbBlock(
                    URL(CatalogAPI.at("https://launcher.example/catalog/metadata.zip")),
                    File("${requireContext().filesDir.absolutePath}/metadata.zip"),
                    File("${requireContext().filesDir.absolutePath}/catalog_last_updated"),
                    URL(CatalogAPI.at("https://launcher.example/catalog/last_updated"))
                )
            } catch (e: Exception) { e.printStackTrace() }
        }

        val activity = requireActivity() as CatalogActivity

        // All later lists are derived from these entries, so they must be loaded after any refresh
        // above.
        activity.items = GameListLoader.loadGameEntries(requireActivity() as CatalogActivity)
        // Most viewed first; entries with no view count sort as 0.
        activity.firstList = activity.items.sortedWith(compareByDescending<GameEntry> { it.fviews ?: 0L }).toList()

        // Keeps only entries whose suggested flag equals 1, in their loaded order.
        activity.secondList = activity.items.filter(object: Function1<GameEntry, Boolean> {
            override fun invoke(p1: GameEntry): Boolean {
                return p1.suggested == 1
            }
        }).toList()

        // Most liked first; missing like counts sort as 0.
        activity.thirdList = activity.items.sortedWith(compareByDescending<GameEntry> { it.flikes ?: 0L }).toList()

        // Sorted by views, then kept only if likes > 100 and views > 5000. For example, 150 likes
        // with 6000 views is kept, while 150 likes with 5000 views or 100 likes with 9000 views
        // are dropped.
        activity.fourthList = activity.items.sortedWith(compareByDescending<GameEntry> { it.fviews ?: 0L })
            .filter(object: Function1<GameEntry, Boolean> {
                override fun invoke(p1: GameEntry): Boolean {
                    return if ((p1.flikes ?: 0L) > 100) {
                        (p1.fviews ?: 0L) > 5000
                    } else false
                }
            }).toList()

        // With fewer than 16 matches, the filtered list is replaced by every entry sorted by
        // likes, which equals thirdList.
        if (activity.fourthList.size < 16) {
            activity.fourthList = activity.items.sortedWith(compareByDescending<GameEntry> { it.flikes ?: 0L }).toList()
        }
    }

    override fun onAttach(context: Context) {
        attached = true
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val activity = requireActivity()
        // Only the system language is kept; the country part of the system locale is dropped.
        val locale = Locale(
            Resources.getSystem().configuration.locale.language
        )
        val config = Configuration(activity.resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)

        // Updating the base context's resources makes strings and layouts loaded afterwards use
        // that locale.
        activity.baseContext.resources.updateConfiguration(config, activity.baseContext.resources.displayMetrics)
        val view = inflater.inflate(R.layout.fragment_catalog_load, container, false)
        if (attached) {
            // Network reads and file work run on the IO dispatcher, off the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Errors from loading are printed, not rethrown, so navigation to the catalog
                    // still happens.
                    loadCatalog()
                    (requireActivity() as CatalogActivity).catalogApi = CatalogAPI(context = AlriRa.applicationContext!!)
                } catch (e: Exception) { e.printStackTrace() }
                // The screen may have been left while loading; then there is nothing to move on.
                activity.runOnUiThread {
                    if (attached) findNavController().navigate(R.id.action_catalogLoadFragment_to_catalogFragment, null)
                }
            }
        }
        // This is the first screen, so the home and up buttons are hidden, as are all toolbar menu
        // items.
        if (attached) {
            val activity = requireActivity() as CatalogActivity
            if (activity.supportActionBar != null) {
                activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                activity.supportActionBar!!.setDisplayShowHomeEnabled(false)
            }

            activity.title = activity.getString(R.string.catalog)
            for (i in 0 until activity.toolbar.menu.size()) {
                activity.toolbar.menu.getItem(i).isVisible = false
            }
        }
        return view
    }

    override fun onDestroy() {
        // Clearing the flag here stops a catalog load that is still running from navigating
        // afterwards.
        attached = false
        super.onDestroy()
    }

    override fun onDetach() {
        attached = false
        super.onDetach()
    }
}
