/*
 * A Runnable that does UI work handed to it as loosely typed constructor arguments, so each branch
 * casts context and param to the types it needs. The banner branch sizes an image view to the
 * layout, loads the ad's banner into it with Coil, and gives it an AdClickListener that shares the
 * same Ad holder. The ad and the progress value are read from their Ref holders only when run
 * executes, so they reflect whatever the holders contain at that moment.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.RelativeLayout
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import coil.transition.Transition
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Runs one of three UI tasks, picked by [controlFlag]:
 * 0 adds an ad banner to a layout, 1 updates a progress indicator,
 * anything else replaces a dialog with an error dialog.
 */
class AdBannerTask(
    val context: KeyEvent.Callback?,
    val param: Any,
    val controlFlag: Int,
) : Runnable {
    override fun run() {
        when (controlFlag) {
            0 -> {
                val mLayout = context as RelativeLayout
                @Suppress("UNCHECKED_CAST")
                val mAd = param as Ref.ObjectRef<Ad>
                // Height is a fifth of the width, so a 1000-pixel-wide layout gets a 1000x200
                // banner; if the layout has not been measured yet, both sizes are 0.
                val parentWidth = mLayout.width
                val rlLayout = RelativeLayout.LayoutParams(parentWidth, parentWidth / 5)
                // -1 is RelativeLayout.TRUE, the value that rules without an anchor view expect.
                rlLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
                rlLayout.setMargins(0, 0, 0, 0)

                val mImage = ImageView(mLayout.context)
                mImage.layoutParams = rlLayout
                mImage.scaleType = ImageView.ScaleType.FIT_CENTER
                mImage.setOnClickListener(AdClickListener(mAd, mLayout))
                // This is null when the holder is empty.
                val image = mAd.element?.bannerImage

                val imageLoader = Coil.imageLoader(mImage.context)
                val request = ImageRequest.Builder(mImage.context)
                    .data(image)
                    .target(mImage)
                var padding = 0
                // If the field lookup or the dimension read fails, padding stays 0 and the corners
                // stay square.
                try {
                    // Corner radius comes from the _6sdp dimension, looked up by name
                    val dimenResource = R.dimen::class.java.getDeclaredField("_6sdp")
                    padding = AlriRa.applicationContext!!.resources.getDimension(dimenResource.getInt(dimenResource)).roundToInt()
                } catch (e: Exception) {
                }
                request.transformations(RoundedCornersTransformation(padding.toFloat()))
                request.scale(Scale.FIT)
                request.transitionFactory(Transition.Factory.NONE)
                // The request is queued asynchronously, so the view is added next and stays empty
                // until the image arrives.
                imageLoader.enqueue(request.build())
                mLayout.addView(mImage)
            }
            1 -> {
                val indicator = context as LinearProgressIndicator?
                val obj = param as Ref.FloatRef
                // A null indicator skips the update without any error.
                if (indicator != null) {
                    try {
                        // A value of 42.6 sets progress to 43; roundToInt throws on NaN, which the
                        // catch absorbs.
                        indicator.progress = obj.element.roundToInt()
                    } catch (e: Exception) {
                    }
                }
            }
            else -> {
                val tempInputDialog = context as MaterialDialog
                val dialogContext = param as Context
                // The old dialog is dismissed first, and the error dialog is built on param's
                // context rather than the dismissed dialog's.
                tempInputDialog.dismiss()
                MaterialDialog(dialogContext).show {
                    message(R.string.error_patch_failed)
                    positiveButton(R.string.dialog_ok) { dismiss() }
                }
            }
        }
    }
}
