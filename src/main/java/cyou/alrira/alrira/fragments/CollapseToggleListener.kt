/*
 * Toggles a collapsible section: each click flips the content LinearLayout between VISIBLE and
 * GONE and turns the toggle ImageView to match, 180 degrees when opening and back to 0 when
 * closing. The only state read is the content's current visibility. Each rotation sets an absolute
 * angle rather than adding to it, so repeated clicks alternate between the same two angles. Every
 * impl branch, including else, runs the same steps, so any Int behaves the same.
 */
package cyou.alrira.alrira.fragments

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * content is the section being shown or hidden, toggleButton is the arrow that is rotated, and
 * impl picks the when branch.
 */
class CollapseToggleListener(
    val content: LinearLayout,
    val toggleButton: ImageView,
    val impl: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (impl) {
            0 -> {
                // Only VISIBLE counts as open, so content that is INVISIBLE goes to the else
                // branch and becomes VISIBLE.
                if (content.visibility == View.VISIBLE) {
                    // The rotation runs for 1000 ms, but the visibility change on the next line
                    // takes effect at once, so the section is gone before the arrow finishes
                    // turning.
                    toggleButton.animate().rotation(0.0f).setDuration(1000).start()
                    content.visibility = View.GONE
                } else {
                    toggleButton.animate().rotation(180.0f).setDuration(1000).start()
                    content.visibility = View.VISIBLE
                }
            }
            1 -> {
                // Same check as impl 0: VISIBLE closes the section and resets the arrow to 0
                // degrees.
                if (content.visibility == View.VISIBLE) {
                    toggleButton.animate().rotation(0.0f).setDuration(1000).start()
                    content.visibility = View.GONE
                } else {
                    toggleButton.animate().rotation(180.0f).setDuration(1000).start()
                    content.visibility = View.VISIBLE
                }
            }
            2 -> {
                if (content.visibility == View.VISIBLE) {
                    toggleButton.animate().rotation(0.0f).setDuration(1000).start()
                    content.visibility = View.GONE
                } else {
                    toggleButton.animate().rotation(180.0f).setDuration(1000).start()
                    content.visibility = View.VISIBLE
                }
            }
            3 -> {
                if (content.visibility == View.VISIBLE) {
                    toggleButton.animate().rotation(0.0f).setDuration(1000).start()
                    content.visibility = View.GONE
                } else {
                    toggleButton.animate().rotation(180.0f).setDuration(1000).start()
                    content.visibility = View.VISIBLE
                }
            }
            4 -> {
                if (content.visibility == View.VISIBLE) {
                    toggleButton.animate().rotation(0.0f).setDuration(1000).start()
                    content.visibility = View.GONE
                } else {
                    toggleButton.animate().rotation(180.0f).setDuration(1000).start()
                    content.visibility = View.VISIBLE
                }
            }
            else -> {
                // Reached for any impl outside 0 to 4, including negative values, and it behaves
                // exactly like the numbered branches.
                if (content.visibility == View.VISIBLE) {
                    toggleButton.animate().rotation(0.0f).setDuration(1000).start()
                    content.visibility = View.GONE
                } else {
                    toggleButton.animate().rotation(180.0f).setDuration(1000).start()
                    content.visibility = View.VISIBLE
                }
            }
        }
    }
}
