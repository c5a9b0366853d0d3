/*
 * Opens a dialog for writing or editing a review of one catalog game, filled in with a given
 * review text and star rating. The launcher is a three-argument function object taking an action
 * title resource, the review text and the rating, so callers invoke it like a lambda. Each call
 * builds a new MaterialDialog from the review layout and finds its text input, rating bar and
 * button. It then hands those views, the dialog and the caller's card widgets to
 * ReviewSubmitClickListener before showing the dialog.
 */
package cyou.alrira.alrira.fragments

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

class ReviewDialogLauncher(
    val fragment: CatalogGameFragment,
    val gameEntry: GameEntry,
    val cardView: MaterialCardView,
    val titleView: MaterialTextView,
    val authorView: MaterialTextView,
    val dateView: MaterialTextView,
    val actionButton: MaterialButton,
) : Function3<Int, String, Int, Unit> {
    override fun invoke(actionTitle: Int, review: String, rating: Int) {
        val dialog = MaterialDialog(fragment.requireContext())
            .customView(R.layout.dialog_review)
        val dialogView = dialog.getCustomView()
        val inputLayout = dialogView.findViewById<TextInputLayout>(R.id.reviewTextInputLayout)
        val ratingBar = dialogView.findViewById<AppCompatRatingBar>(R.id.reviewRatingBar)
        val button = dialogView.findViewById<MaterialButton>(R.id.dialogButton)
        button.setText(actionTitle)
        // The maximum is set before the rating, so the rating is applied against a five-star
        // range.
        ratingBar.max = 5
        ratingBar.rating = rating.toFloat()
        // Clearing before appending leaves exactly the passed review in the field. If the layout
        // has no edit text, both steps do nothing and the field stays empty.
        inputLayout.editText?.text?.clear()
        inputLayout.editText?.text?.append(review)
        // The listener gets the dialog and the caller's card, title, author, date and
        // action-button views as well as the inputs, because those views live outside the dialog.
        button.setOnClickListener(
            ReviewSubmitClickListener(
                fragment,
                ratingBar,
                inputLayout,
                gameEntry,
                dialog,
                cardView,
                titleView,
                authorView,
                dateView,
                button,
                actionButton,
            )
        )
        // Showing the dialog comes last, after the text, rating and click handler are in place.
        dialog.show()
    }
}
