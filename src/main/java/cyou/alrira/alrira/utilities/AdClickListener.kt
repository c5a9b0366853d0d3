/*
 * Opens the ad's target URL with a view intent, reading it from the shared holder at click time.
 */
package cyou.alrira.alrira.utilities

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import kotlin.jvm.internal.Ref

class AdClickListener(val mAd: Ref.ObjectRef<Ad>, val mLayout: RelativeLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Failures, such as no activity to handle the link, are ignored.
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(mAd.element?.targetUrl))
            mLayout.context.startActivity(i)
        } catch (e: Exception) {}
    }
}
