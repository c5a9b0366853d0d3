/*
 * Loads a bundled asset icon into a game row's image view with Coil, using the same request
 * GameLaunchExceptionHandler builds for kind 0; kind is stored but never read.
 */
package cyou.alrira.alrira.adapters

import android.net.Uri
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transition.Transition
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import ui.TintTransformation

// Every kind loads the icon the same way.
class IconLoadRunnable(val iconView: AppCompatImageView, val game: Game, val holder: AdapterItemViewHolder, val kind: Int) : Runnable {
    override fun run() {
        // isFolder is nullable, and only true selects the folder icon.
        val imageUri = Uri.parse(
                if (game.isFolder == true) "file:///android_asset/icon/folder.png"
                else "file:///android_asset/icon/iconwhite.png"
        )

        iconView.load(imageUri) {
            diskCachePolicy(CachePolicy.DISABLED)
            memoryCachePolicy(CachePolicy.DISABLED)
            scale(Scale.FILL)
            transitionFactory(Transition.Factory.NONE)
            placeholder(R.drawable.icon)
            val themeContext = holder.itemView.context
            val typedValue = TypedValue()
            // The tint color is the colorPrimary resolved from the row view's theme, with
            // references followed to the final value.
            themeContext.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            transformations(TintTransformation(typedValue.data))
        }
    }
}
