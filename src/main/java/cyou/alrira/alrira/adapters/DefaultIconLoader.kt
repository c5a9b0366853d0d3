/*
 * A Runnable that, when run, asks Coil to load the bundled white icon from the app assets into the
 * view. The icon is tinted with a colour resolved from the holder's theme. Memory and disk caching
 * are off and no transition is used. IconRequestListener posts it to the main looper after a
 * remote icon fails.
 */
package cyou.alrira.alrira.adapters

import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.net.toUri
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Scale
import coil.transition.Transition
import cyou.alrira.alrira.R
import ui.TintTransformation

// Shows the bundled icon, tinted with the theme's secondary colour.
class DefaultIconLoader(val view : AppCompatImageView, val holder: AdapterItemViewHolder) : Runnable {
    override fun run() {
        val defaultIconUri = "file:///android_asset/icon/iconwhite.png".toUri()
        val imageLoader = Coil.imageLoader(view.context)
        val tintColor = TypedValue()

        // resolveAttribute writes the resolved colour into tintColor.data; the true argument
        // follows references to the final value.
        holder.itemView.context.theme.resolveAttribute(R.attr.youSecondaryColor, tintColor, true)
        val request = ImageRequest.Builder(view.context)
                .data(defaultIconUri)
                .target(view)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .scale(Scale.FILL)
                .transitionFactory(Transition.Factory.NONE)
                .placeholder(R.drawable.icon)
                .transformations(TintTransformation(tintColor.data))
                .build()
        imageLoader.enqueue(request)
    }
}
