/*
 * File-chooser callback for a game icon. When a regular file is picked, its path goes into the
 * shared reference, its name into the label, and Coil loads the image into the preview with
 * corners rounded to match the dialog.
 */
package cyou.alrira.alrira.adapters

import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import coil.transition.Transition
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref

class IconSelectedListener(private val gameIcon: Ref.ObjectRef<String>, private val gameIconText: TextView, private val gameIconImageView: ImageView, private val showDialog: MaterialDialog) : Function2<MaterialDialog, File, Unit> {
    override fun invoke(p1: MaterialDialog, p2: File) {
        // Directories are ignored, so choosing one leaves the previous icon unchanged.
        if (p2.isFile) {
            gameIcon.element = p2.path
            gameIconText.text = p2.name
            val imageView = gameIconImageView
            val imageUri: Uri = Uri.fromFile(p2)
            // Each corner uses the dialog's corner radius, or 0 (square) when it is null; disk
            // caching is on, there is no transition, and the image is scaled to fill.
            imageView.context.imageLoader.enqueue(ImageRequest.Builder(imageView.context).data(imageUri).target(imageView).diskCachePolicy(CachePolicy.ENABLED).transitionFactory(Transition.Factory.NONE).transformations(RoundedCornersTransformation(
                    showDialog.cornerRadius ?: 0f,
                    showDialog.cornerRadius
                            ?: 0f,
                    showDialog.cornerRadius
                            ?: 0f,
                    showDialog.cornerRadius
                            ?: 0f)).scale(Scale.FILL).build())
        }
    }
}
