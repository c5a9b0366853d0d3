/*
 * Routes clicks from the catalog game screen to one of four actions picked by kind: open a link,
 * handle a tag chip, open the review dialog prefilled from the user's review, or expand and
 * collapse a details section.
 */
package cyou.alrira.alrira.fragments

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.chip.Chip
import cyou.alrira.alrira.R

// Click listener shared by several views; `kind` selects the action to run.
class DispatchClickListener(val extra: Any, val kind: Int, val target: Any) : View.OnClickListener {
    /**
     * Chip shortcut: kind is fixed at 1, with the chip as extra and the fragment as target.
     */
    constructor(fragment: CatalogGameFragment, chip: Chip) : this(chip, 1, fragment)

    override fun onClick(view: View) {
        when (kind) {
            0 -> CatalogGameFragmentOnCreateView4.openLink(extra as String, target as CatalogGameFragment, view)
            1 -> CatalogGameFragmentOnCreateView4.onTagClick(target as CatalogGameFragment, extra as Chip, view)
            // Without a saved review, the dialog gets empty text and a rating of 5.0.
            2 -> (extra as ReviewDialogLauncher).invoke(
                R.string.write_a_review,
                (target as CatalogGameFragment).userReview?.review ?: "",
                com.fasterxml.jackson.annotation.I_2.G(target.userReview?.rating ?: 5.0)
            )
            else -> {
                // Toggle hidden details section
                val hiddenGameDetails = extra as LinearLayout
                // Any kind other than 0 to 2 lands here, so extra must be a LinearLayout and
                // target an ImageView or the casts throw.
                val imageArrow = target as ImageView
                if (hiddenGameDetails.visibility == View.VISIBLE) {
                    imageArrow.animate().rotation(0f).setDuration(1000).start()
                    hiddenGameDetails.visibility = View.GONE
                } else {
                    imageArrow.animate().rotation(180f).setDuration(1000).start()
                    hiddenGameDetails.visibility = View.VISIBLE
                }
            }
        }
    }
}
