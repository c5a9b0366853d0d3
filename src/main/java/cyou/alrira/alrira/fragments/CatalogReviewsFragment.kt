/*
 * Shows the reviews already held by the catalog activity as a vertical list. On view creation it
 * switches the locale to the system language and shows the up button with a Reviews title. It also
 * hides every toolbar menu item and binds a ReviewAdapter to the activity's reviews.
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
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.CatalogActivity
import cyou.alrira.alrira.adapters.ReviewAdapter
import cyou.alrira.alrira.models.CatalogAPI
import java.util.Locale

class CatalogReviewsFragment : Fragment() {
    /**
     * Both are assigned in onCreateView; reading them before that throws.
     */
    lateinit var reviewList: List<CatalogAPI.Review>
    lateinit var reviewListView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = requireActivity()
        val locale = Locale(
            Resources.getSystem().configuration.locale.language
        )
        val config = activity.resources.configuration
        // The copy is changed, not the activity's live configuration object.
        val configNew = Configuration(config)
        Locale.setDefault(locale)
        configNew.setLocale(locale)

        activity.baseContext.resources.updateConfiguration(configNew, activity.baseContext.resources.displayMetrics)

        val activityApi = requireActivity() as CatalogActivity
        if (activityApi.supportActionBar != null) {
            // Unlike the loading screen, this screen enables the up button so the user can go
            // back.
            activityApi.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            activityApi.supportActionBar!!.setDisplayShowHomeEnabled(true)
            activityApi.supportActionBar!!.title = activityApi.getString(R.string.reviews)
        }

        activityApi.title = activityApi.getString(R.string.reviews)
        // Hides each item currently in the toolbar menu, walking it by index.
        for (i in 0 until activityApi.toolbar.menu.size()) {
            activityApi.toolbar.menu.getItem(i).isVisible = false
        }

        val v = inflater.inflate(R.layout.fragment_catalog_reviews, container, false)
        // Null reviews become an empty list, so the adapter is still set and shows no rows.
        reviewList = (requireActivity() as CatalogActivity).reviews ?: listOf()

        reviewListView = v.findViewById(R.id.review_list)
        val layoutManagerAlternative = LinearLayoutManager(requireContext())
        layoutManagerAlternative.orientation = RecyclerView.VERTICAL
        reviewListView.layoutManager = layoutManagerAlternative
        reviewListView.adapter = ReviewAdapter(reviewList)
        return v
    }
}
