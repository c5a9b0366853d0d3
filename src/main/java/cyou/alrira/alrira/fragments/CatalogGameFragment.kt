/*
 * Shows one catalog game's detail screen. It reads a GameEntry from the fragment arguments and
 * fills the header views at once. An IO coroutine then fetches the game's extra data and its
 * reviews, and posts the results back to the UI thread to build link buttons, screenshots, tag
 * chips and the review area. The review dialog, tracked in reviewDialog, sends a review and on
 * success switches the screen to showing the user's own review card. Reviews by other users are
 * stored on the host activity, and sdpToPx turns named dimension resources into pixels for rounded
 * image corners.
 */
package cyou.alrira.alrira.fragments

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.imageLoader
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textview.MaterialTextView

import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.CatalogActivity
import cyou.alrira.alrira.adapters.ScreenAdapter
import cyou.alrira.alrira.models.CatalogAPI
import cyou.alrira.alrira.utilities.GameEntry

import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CatalogGameFragment : Fragment() {
    /**
     * The review dialog currently open, or null. showReviewDialog sets it, and each outcome of a
     * submission dismisses it and sets it back to null; the user-review card only opens a new form
     * while it is null.
     */
    var reviewDialog: MaterialDialog? = null
    /**
     * The signed-in user's review of this game, found in the fetched list by matching Review.user
     * to the user id. It stays null until the background load finds one, and it decides which
     * review-area state is shown.
     */
    private var userReview: CatalogAPI.Review? = null

    /** Sends the user's review of the game (on the calling thread); true when the catalog took it. */
    fun submitReview(id: String, review: String, rating: Float): Boolean =
        (requireActivity() as CatalogActivity).catalogApi?.addORUpdateReview(id, review, rating.toDouble()) == true

    /**
     * Builds and returns the view straight away, before the network load ends. Everything that
     * depends on catalog data is filled in later by the coroutine, which checks isAdded before
     * touching views.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val args = arguments
        // The game comes from the "game" Serializable argument; when that is absent the title
        // falls back to empty text and the header fields are left as inflated.
        val game = args?.getSerializable("game") as GameEntry?
        val activity = requireActivity() as CatalogActivity
        val title = game?.title ?: ""
        Log.d("setGameMenu", title)
        // Shows the up arrow and the game title in the action bar when the activity has one; the
        // toolbar title is set in either case.
        if (activity.supportActionBar != null) {
            activity.supportActionBar!!.setDisplayShowHomeEnabled(true)
            activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar!!.title = title
        }
        activity.toolbar.setTitle(title)
        val menu = activity.toolbar.menu
        // Hides every toolbar menu item while this screen is shown.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = false
        }
        val context = requireActivity()
        // Takes the language of the system configuration, makes it the JVM default locale and
        // applies it to the activity's base resources, all before the layout below is inflated.
        val locale =
            Locale(Resources.getSystem().configuration.locale.language)
                .also {
                    val config = Configuration(context.resources.configuration)
                    Locale.setDefault(it)
                    config.setLocale(it)
                    context.baseContext.resources.updateConfiguration(config, context.baseContext.resources.displayMetrics)
                }
        val v = inflater.inflate(R.layout.fragment_catalog_game, container, false)
        val cover = v.findViewById(R.id.cover) as AppCompatImageView
        val gameTitle = v.findViewById(R.id.title) as MaterialTextView
        val version = v.findViewById(R.id.version) as MaterialTextView
        val developer = v.findViewById(R.id.developer) as MaterialTextView
        val prefixes = v.findViewById(R.id.prefixes) as MaterialTextView
        val linksLayout = v.findViewById(R.id.linksLayout) as LinearLayout
        val screensRecyclerView = v.findViewById(R.id.screensRecyclerView) as RecyclerView
        val description = v.findViewById(R.id.description) as MaterialTextView
        val addReview = v.findViewById(R.id.add_review) as MaterialButton
        val viewReviews = v.findViewById(R.id.view_reviews) as MaterialButton
        val userReviewCard = v.findViewById(R.id.user_review) as MaterialCardView
        val userReviewUser = v.findViewById(R.id.user_review_user) as MaterialTextView
        val userReviewRating = v.findViewById(R.id.user_review_rating) as MaterialTextView
        val userReviewText = v.findViewById(R.id.user_review_text) as MaterialTextView
        val userReviewAvatar = v.findViewById(R.id.user_review_avatar) as AppCompatImageView
        val tagsView = v.findViewById(R.id.tagsGroup) as ChipGroup
        // A horizontal layout manager, so the screenshots scroll side to side.
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        screensRecyclerView.layoutManager = layoutManager

        // Shows a message dialog with a single OK button; it is used when a review submission
        // fails.
        fun showError(error: String?) {
            val dialog = MaterialDialog(requireContext())
            dialog.message(text = error)
            dialog.positiveButton(R.string.dialog_ok) {
                dialog.dismiss()
            }
            dialog.show()
        }
        // Opens the review form in a dialog, first dismissing any earlier tracked one, so
        // reviewDialog only ever refers to the latest form.
        fun showReviewDialog() {
            reviewDialog?.dismiss()
            val dialog = MaterialDialog(requireContext()).show {
                title(R.string.add_review)
                customView(R.layout.review)
            }
            dialog.getCustomView().let { v ->
                val username = v.findViewById(R.id.username) as MaterialTextView
                val userAvatar = v.findViewById(R.id.user_avatar) as AppCompatImageView
                var ratingBar = v.findViewById(R.id.rating) as RatingBar
                val review = v.findViewById(R.id.review_text) as EditText
                // The name and avatar come from the activity's catalogApi; with no API or user,
                // the safe calls yield null.
                username.text = (requireActivity() as CatalogActivity).catalogApi?.user?.username
                val avatarUrl = (requireActivity() as CatalogActivity).catalogApi?.getAvatar()

                // Loads the avatar into the dialog image with Coil, rounding its corners by the
                // _4sdp dimension.
                val imageRequest = ImageRequest.Builder(userAvatar.context)
                    .data(avatarUrl)
                    .target(userAvatar)
                    .transformations(
                        RoundedCornersTransformation(
                            requireContext().resources.getDimension(
                                R.dimen._4sdp
                            )
                        )
                    )
                    .build()
                userAvatar.context.imageLoader.enqueue(imageRequest)
                // Keeps the dialog open after Submit is pressed, so failed checks leave the form
                // in place and only the result handlers below close it.
                dialog.noAutoDismiss()
                // Submit checks the text and rating on the UI thread, then sends the review on an
                // IO coroutine and comes back to the UI thread with runOnUiThread for the result.
                dialog.positiveButton(R.string.submit) { positiveDialog ->
                    if (review.text.isEmpty()) {
                        Toast.makeText(requireContext(), "Review text cannot be empty.", Toast.LENGTH_SHORT).show()
                        return@positiveButton
                    }
                    // A rating of 0 means no star was chosen. The listener below lifts any value
                    // under 1 to 1 once the bar moves, so this catches a bar the user never
                    // touched.
                    if (ratingBar.rating == 0.0f) {
                        Toast.makeText(requireContext(), "Rating cannot be empty.", Toast.LENGTH_SHORT).show()
                        return@positiveButton
                    }
                    // Text and rating are read here, on the UI thread, before the coroutine
                    // starts.
                    val reviewText = review.text.toString()
                    val rating = ratingBar.rating
                    CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
                        try {
                            // A missing game id is sent as an empty string. A null result, from a
                            // missing catalogApi, takes the failure branch just like false.
                            val isSuccess = (requireActivity() as CatalogActivity).catalogApi?.addORUpdateReview(game?.id ?: "", reviewText, rating.toDouble())
                            if (isSuccess == true) {
                                (requireActivity() as CatalogActivity).runOnUiThread(
                                    {
                                        // On success the form closes and the user card shows the
                                        // review just sent. The rating is shown as the raw float,
                                        // so four stars reads 4.0, whereas the loading path shows
                                        // 4★. The add button is hidden and the reviews button is
                                        // enabled.
                                        positiveDialog.dismiss()
                                        reviewDialog?.dismiss()
                                        reviewDialog = null
                                        userReviewCard.visibility = View.VISIBLE
                                        userReviewUser.text = (requireActivity() as CatalogActivity).catalogApi?.user?.username
                                        userReviewRating.text = rating.toString()
                                        userReviewText.text = reviewText
                                        addReview.visibility = View.GONE
                                        addReview.visibility = View.GONE
                                        viewReviews.visibility = View.VISIBLE
                                        viewReviews.isEnabled = true
                                        viewReviews.setText(R.string.view_reviews)
                                    }
                                )
                            }
                            else {
                                (requireActivity() as CatalogActivity).runOnUiThread({
                                    // When the catalog refuses the review, the API's lastError
                                    // text is shown.
                                    reviewDialog?.dismiss()
                                    reviewDialog = null
                                    showError((requireActivity() as CatalogActivity).catalogApi?.lastError)
                                })
                            }
                        }
                        catch (e: Exception) {
                            // Any exception from the call closes the form and ends in a generic
                            // error dialog.
                            e.printStackTrace()
                            (requireActivity() as CatalogActivity).runOnUiThread({
                                reviewDialog?.dismiss()
                                reviewDialog = null
                                showError("Unknown error")
                            })
                        }
                    }

                }
                // Keeps the rating at one star or more once the bar changes: any value below 1,
                // such as 0, is set back to 1.
                ratingBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
                    if (rating < 1) {
                        ratingBar.rating = 1f
                    }
                }
            }

            // Stored after the listeners are attached, so the success and error paths can dismiss
            // it.
            reviewDialog = dialog
        }

        // Tapping the user's own review opens the form again, but only when no tracked dialog is
        // open.
        userReviewCard.setOnClickListener {
            if (reviewDialog == null) {
                showReviewDialog()
            }
        }
        addReview.setOnClickListener { showReviewDialog() }
        // The button is disabled whenever there are no other reviews to show.
        viewReviews.setOnClickListener { view -> findNavController().navigate(
            R.id.action_catalogGameFragment_to_catalogReviewsFragment
        ) }
        // Header fields are filled at once from the argument. Prefixes are stored ';'-separated
        // and shown with commas, so "a;b" becomes "a, b".
        if (game != null) {
            // The cover path is appended to the catalog address and passed through CatalogAPI.at.
            // Corners use sdpToPx(4), which gives square corners if that dimension cannot be
            // found.
            cover.context.imageLoader.enqueue(
                ImageRequest.Builder(cover.context)
                    .data(
                        CatalogAPI.at("https://games.example/catalog/${game.cover}")
                    )
                    .target(cover)
                    .transformations(
                        RoundedCornersTransformation(
                            sdpToPx(4).toFloat()
                        )
                    )
                    .build()
            )
            gameTitle.setText(game.title)
            version.setText(game.version)
            developer.setText(game.developer)
            prefixes.setText(game.prefixes.replace(";", ", "))
        }
        // Loads the game details and the review list off the main thread; every view change is
        // posted back through runOnUiThread.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
            try {
                // game!! throws when no argument was given; the catch below logs it, and the
                // data-dependent views keep their inflated state.
                val c = (requireActivity() as CatalogActivity).catalogApi?.getGameData(game!!.id)
                // Asks getReview for this game's reviews, with the other two filters left null.
                val r = (requireActivity() as CatalogActivity).catalogApi?.getReview(null, game?.id, null)
                // Holds the user id, not the name, since that is what Review.user is compared
                // with.
                val username = (requireActivity() as CatalogActivity).catalogApi?.user?.id
                if (username != null) {
                    // If several reviews match the user, the last one in the list is kept.
                    r?.forEach { review ->
                        if (review.user == username) {
                            userReview = review
                        }
                    }
                    // The signed-in user's own review is shown separately, not in the list
                    (r as MutableCollection<CatalogAPI.Review?>?)?.remove(userReview)
                }
                (requireActivity() as CatalogActivity).reviews = r?.toMutableList()
                (requireActivity() as CatalogActivity).runOnUiThread(
                    {
                        // The fragment may have been detached while the fetch ran; returning here
                        // avoids requireContext and requireActivity throwing.
                        if (!isAdded) return@runOnUiThread
                        if (c != null) {
                            val links = c.links
                            if (links != null) {
                                // Links are ';'-separated. Blank entries are skipped and at most
                                // two buttons are made, counting only non-blank links, so
                                // ";a;;b;c" gives buttons for a and b.
                                val data = links.split(";")
                                var counter = 0
                                data.forEach { link ->
                                    if (!link.isBlank() && counter < 2) {
                                        Log.d("data", link)
                                        val button = MaterialButton(requireContext())
                                        button.text =  run {
                                            // The label comes from the first matching substring in
                                            // this order. The Ci-en check must come before the
                                            // general dlsite.com one, because its host also
                                            // contains dlsite.com.
                                            val lowercaseUrl = link.lowercase()
                                            when {
                                                lowercaseUrl.contains("patreon.com") -> "Patreon"
                                                lowercaseUrl.contains("discord.gg") -> "Discord"
                                                lowercaseUrl.contains("twitter.com") -> "Twitter (X)"
                                                lowercaseUrl.contains("steampowered.com") -> "Steam"
                                                lowercaseUrl.contains("itch.io") -> "itch.io"
                                                lowercaseUrl.contains("blogspot.com") -> "Blogger"
                                                lowercaseUrl.contains("ci-en.dlsite.com") -> "Ci-en"
                                                lowercaseUrl.contains("dlsite.com") -> "DLsite"
                                                lowercaseUrl.contains("subscribestar") -> "SubscribeStar"
                                                lowercaseUrl.contains("boosty.to") -> "Boosty"
                                                else -> "Website"
                                            }
                                        }
                                        button.setOnClickListener {
                                            // Hands the link to whatever app handles ACTION_VIEW
                                            // for that URI.
                                            val intent = Intent(Intent.ACTION_VIEW)
                                            intent.data = Uri.parse(link)
                                            startActivity(intent)
                                        }
                                        button.setBackgroundColor(requireContext().resources.getColor(R.color.alrira_linear_background))
                                        button.setTextColor(requireContext().resources.getColor(R.color.alrira_text))
                                        button.layoutParams = LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                        )
                                        linksLayout.addView(button)
                                        linksLayout.invalidate()
                                        counter++
                                    }
                                }
                            }
                        }
                        // With no data or no screens string, the adapter gets an empty list.
                        // Otherwise it gets the ';'-split pieces, which can include empty strings,
                        // for example from a trailing ';'.
                        var screens = emptyList<String>()
                        if (c != null) {
                            val screensStr = c.screens
                            if (screensStr != null) {
                                screens = screensStr.split(";")
                            }
                        }
                        screensRecyclerView.adapter = ScreenAdapter(screens)
                        description.setText(c?.description)
                        (c?.tags?.split(";") ?: emptyList()).forEach { tag ->
                            val chip = Chip(requireContext())
                            // Each ';'-separated tag becomes a non-checkable chip; tapping it
                            // navigates to the catalog list with the chip text in the "tag"
                            // argument.
                            chip.text = tag
                            chip.isCheckable = false
                            chip.setOnClickListener {
                                val activity = requireActivity() as CatalogActivity
                                val tag = chip.text.toString()
                                val bundle = Bundle()
                                bundle.putSerializable("tag", tag)
                                activity.getNavController().navigate(R.id.action_global_catalog_list, bundle)
                            }
                            tagsView.addView(chip)
                        }
                        // r == null means the fetch gave no list, so adding and viewing are both
                        // turned off. A non-empty list with no own review matches no branch and
                        // keeps the inflated defaults.
                        if (r == null) {
                            addReview.visibility = View.GONE
                            userReviewCard.visibility = View.GONE
                            viewReviews.visibility = View.VISIBLE
                            viewReviews.isEnabled = false
                            viewReviews.setText(R.string.no_reviews)
                        } else if (r.isEmpty() && userReview == null) {
                            viewReviews.visibility = View.VISIBLE
                            viewReviews.isEnabled = false
                            viewReviews.setText(R.string.no_reviews)
                            userReviewCard.visibility = View.GONE
                        } else if (userReview != null) {
                            userReviewCard.visibility = View.VISIBLE
                            userReviewUser.text = (requireActivity() as CatalogActivity).catalogApi?.user?.username
                            userReviewRating.text = "${userReview?.rating?.toInt()}★"
                            userReviewText.text = userReview?.review
                            val userAvatarUrl = (requireActivity() as CatalogActivity).catalogApi?.getAvatar()
                            userReviewAvatar.context.imageLoader.enqueue(
                                ImageRequest.Builder(userReviewAvatar.context)
                                    .data(
                                        userAvatarUrl
                                    )
                                    .target(userReviewAvatar)
                                    .transformations(
                                        RoundedCornersTransformation(
                                            sdpToPx(4).toFloat()
                                        )
                                    )
                                    .build()
                            )
                            addReview.visibility = View.GONE
                            // The reviews button is enabled only when reviews by others remain
                            // after the user's own was removed.
                            if (r.isEmpty()) {
                                viewReviews.visibility = View.VISIBLE
                                viewReviews.isEnabled = false
                                viewReviews.setText(R.string.no_reviews)
                            } else {
                                viewReviews.visibility = View.VISIBLE
                                viewReviews.isEnabled = true
                                viewReviews.setText(R.string.view_reviews)
                            }
                        }
                    }
                )
            } catch (e: Exception) {
                // Errors during the load, including a missing game argument, are only logged.
                e.printStackTrace()
            }
        }

        return v
    }
}

// Looks up the "_<size>sdp" dimension by name and returns it in pixels, or 0 when it cannot be resolved
private fun sdpToPx(size: Int): Int {
    // Stays 0 when the lookup fails, which gives square corners to the images that use it.
    var px = 0
    try {
        // Builds the field name, so 4 gives "_4sdp", and finds it by reflection on the generated
        // R.dimen class.
        val declaredField = R.dimen::class.java.getDeclaredField(StringBuilder("_").append(size).append("sdp").toString())
        // The field is static, so the object passed to getInt is ignored.
        val id = declaredField.getInt(declaredField)
        // getDimension returns pixels for the current density as a float, which is rounded to the
        // nearest int.
        px = AlriRa.applicationContext.resources.getDimension(id).roundToInt()
    } catch (e: Exception) {
    }
    return px
}
