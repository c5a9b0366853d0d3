/*
 * Runnable that hides the given layout by setting it to GONE.
 */
package cyou.alrira.alrira.utilities

import android.view.View
import android.widget.RelativeLayout

class HideBannerTask(private val layout: RelativeLayout) : Runnable {
    override fun run() {
        layout.visibility = View.GONE
    }
}
