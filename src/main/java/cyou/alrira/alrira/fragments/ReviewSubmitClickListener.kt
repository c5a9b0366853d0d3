/*
 * Submits a review from the catalog game screen: a click shows a non-cancelable loading dialog,
 * reads the rating and review text, and sends them through the fragment's submitReview on an IO
 * coroutine. Back on the main thread, success turns the review card into a read-only confirmation,
 * while failure shows an error alert. Both paths dismiss the loading dialog and the passed-in
 * loadingDialog.
 */
package cyou.alrira.alrira.fragments

import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRatingBar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.GameEntry
import dialogs.SafeDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReviewSubmitClickListener(
    val fragment: CatalogGameFragment,
    val ratingBar: AppCompatRatingBar,
    val reviewInput: TextInputLayout,
    val game: GameEntry,
    val loadingDialog: MaterialDialog,
    val reviewCard: MaterialCardView,
    val titleText: MaterialTextView,
    val bodyText: MaterialTextView,
    val ratingText: MaterialTextView,
    val submitButton: MaterialButton,
    val cancelButton: MaterialButton
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The dialog is kept on the fragment as reviewDialog so the coroutine can dismiss it
        // later; it can't be cancelled, so the user waits for the result.
        fragment.reviewDialog = SafeDialog(fragment.requireContext()).customView(R.layout.loading_dialog)
        fragment.reviewDialog?.cancelable(false)
        val loadingDialogContent = fragment.reviewDialog?.getCustomView()
        val loadingDialogText = loadingDialogContent?.findViewById<MaterialTextView>(R.id.loadingDialogText)
        loadingDialogText?.setText(R.string.review_submitting)
        loadingDialogText?.visibility = View.VISIBLE
        fragment.reviewDialog?.show()
        // Rating and text are read on the main thread before the coroutine starts; a missing edit
        // text gives an empty review.
        val rating = ratingBar.rating
        val review = reviewInput.editText?.text?.toString().orEmpty()

        // This scope isn't tied to the fragment's lifecycle, so the result can come back after the
        // fragment is detached.
        CoroutineScope(Dispatchers.IO).launch {
            val success = fragment.submitReview(game.id, review, rating)
            withContext(Dispatchers.Main) {
                // If the fragment is no longer added, all UI work is skipped, including dismissing
                // both dialogs.
                if (!fragment.isAdded) return@withContext
                if (success) {
                    reviewInput.visibility = View.GONE
                    // The rating bar stays visible but becomes read-only, showing the submitted
                    // stars.
                    ratingBar.setIsIndicator(true)
                    titleText.visibility = View.GONE
                    bodyText.visibility = View.GONE
                    ratingText.visibility = View.GONE
                    submitButton.visibility = View.GONE
                    cancelButton.visibility = View.GONE

                    // The card is recolored with the primary color and the title reused as a
                    // centered confirmation message; every other part was hidden above.
                    reviewCard.setBackgroundColor(fragment.resources.getColor(R.color.sweetColorPrimary, fragment.requireActivity().theme))
                    titleText.setTextColor(fragment.resources.getColor(R.color.sweetColorOnPrimary, fragment.requireActivity().theme))
                    titleText.text = fragment.getString(R.string.review_submitted)
                    titleText.gravity = Gravity.CENTER_HORIZONTAL
                    titleText.visibility = View.VISIBLE
                    fragment.reviewDialog?.dismiss()
                    loadingDialog.dismiss()
                    reviewCard.visibility = View.VISIBLE
                } else {
                    fragment.reviewDialog?.dismiss()
                    loadingDialog.dismiss()
                    AlertDialog.Builder(fragment.requireContext())
                        .setTitle(R.string.error)
                        .setMessage(R.string.failed_to_submit_the_review)
                        .setPositiveButton(R.string.dismiss) { _, _ -> }
                        .show()
                }
            }
        }
    }
}
