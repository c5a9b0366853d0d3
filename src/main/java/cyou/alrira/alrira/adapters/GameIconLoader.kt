/*
 * Works out where a game's icon lives and loads it into a row's image view with Coil. The path is
 * chosen on the calling coroutine's dispatcher, and the view is reset to the placeholder on the
 * main thread. Then exactly one of three requests is queued: a network request that falls back
 * through IconRequestListener, a local file request, or the tinted bundled icon when no file
 * exists.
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
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.TintTransformation

suspend fun loadGameIcon(item: Game, id: String, view: AppCompatImageView, holder: AdapterItemViewHolder) {
    val sep = File.separator
    // The icon may be a URL, an absolute path, a path relative to the game folder or to the game's data
    // directory (its id under the app's external files folder).
    val iconPath: String? = when {
        // A null or blank icon maps to the game's data directory, e.g. id "abc" gives
        // "<external files>/abc/icon.png".
        item.icon.isNullOrBlank() -> "${AlriRa.externalFilesDir!!.absolutePath}${sep}${id}${sep}icon.png"
        (item.icon ?: "").contains("http") -> item.icon
        // An icon that already names an existing file is used unchanged.
        File(item.icon ?: "").exists() -> item.icon ?: ""
        // Next the icon is tried relative to the game folder, e.g. folder "/games/x" and icon
        // "i.png" give "/games/x/i.png".
        File("${item.folder}${sep}${item.icon ?: ""}").exists() -> "${item.folder}${sep}${item.icon ?: ""}"
        // Last it is tried relative to the game's data directory, before the default icon.png
        // there.
        File("${AlriRa.externalFilesDir!!.absolutePath}${sep}${id}${sep}${item.icon ?: ""}").exists() -> "${AlriRa.externalFilesDir!!.absolutePath}${sep}${id}${sep}${item.icon ?: ""}"
        else -> "${AlriRa.externalFilesDir!!.absolutePath}${sep}${id}${sep}icon.png"
    }

    // The placeholder is shown at once, so the view does not keep its previous image while the new
    // request is pending.
    withContext(Dispatchers.Main) {
        view.setImageResource(R.drawable.icon)
    }

    val transition = Transition.Factory.NONE

    if (iconPath != null && iconPath.contains("http")) {
        val uri = iconPath.toUri()
        val imageLoader = Coil.imageLoader(view.context)
        val request = ImageRequest.Builder(view.context)
                .data(uri)
                .target(view)
                .networkCachePolicy(CachePolicy.ENABLED)
                .scale(Scale.FILL)
                .transitionFactory(transition)
                .placeholder(R.drawable.icon)
                .listener(IconRequestListener(view, holder))
                .build()
        // Only the remote request has a listener, so only a failed download is swapped for the
        // tinted default icon.
        imageLoader.enqueue(request)
    } else {
        val file = File(iconPath!!)
        // The final else of the when can point at a missing icon.png, so existence is checked
        // again; a directory also ends up with the default icon.
        if (file.exists() && file.isFile) {
            val imageLoader = Coil.imageLoader(view.context)
            val request = ImageRequest.Builder(view.context)
                    .data(file)
                    .target(view)
                    .scale(Scale.FILL)
                    .transitionFactory(transition)
                    .placeholder(R.drawable.icon)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .build()
            imageLoader.enqueue(request)
        } else {
            val defaultIconUri = "file:///android_asset/icon/iconwhite.png".toUri()
            val imageLoader = Coil.imageLoader(view.context)
            val tintColor = TypedValue()
            // Same tinted request as DefaultIconLoader, built inline here because no icon file was
            // found.
            holder.itemView.context.theme.resolveAttribute(R.attr.youSecondaryColor, tintColor, true)
            val request = ImageRequest.Builder(view.context)
                    .data(defaultIconUri)
                    .target(view)
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .diskCachePolicy(CachePolicy.DISABLED)
                    .scale(Scale.FILL)
                    .transitionFactory(transition)
                    .placeholder(R.drawable.icon)
                    .transformations(TintTransformation(tintColor.data))
                    .build()
            imageLoader.enqueue(request)
        }
    }
}
