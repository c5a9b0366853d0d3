/*
 * Acts as a coroutine exception handler whose four constructors set kind 0 to 3 and store their
 * arguments in subject, payload and extra, which handleException casts back by kind. Kind 0 falls
 * back to a bundled asset icon for a game row. Kinds 1 and 3 post deferred work to the main
 * thread. Kind 2 shows a message on the fragment's activity and logs the stack trace.
 */
package cyou.alrira.alrira.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatImageView
import app.tasks.DeferredActionRunnable
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transition.Transition
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.fragments.ShowMessageRunnable
import cyou.alrira.alrira.utilities.LogUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import java.io.Serializable
import kotlin.jvm.internal.Ref
import ui.TintTransformation

// kind selects what is done when the coroutine fails; the other fields hold that kind's values.
class GameLaunchExceptionHandler private constructor(
        val kind: Int,
        val subject: Any,
        val payload: Serializable,
        val extra: Any,
) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {

    constructor(context: Context, game: Game, intent: Intent) : this(3, context, game, intent)

    /**
     * The argument order is rearranged: the fragment becomes subject, the reference becomes
     * payload and the context becomes extra.
     */
    constructor(context: Context, fragment: LauncherFragment, ref: Ref.ObjectRef<*>) : this(2, fragment, ref, context)

    constructor(iconView: AppCompatImageView, game: Game, holder: AdapterItemViewHolder) : this(0, iconView, game, holder)

    constructor(adapter: GameListAdapter, ref: Ref.ObjectRef<*>, context: Context) : this(1, adapter, ref, context)

    override fun handleException(
            context: CoroutineContext,
            exception: Throwable
    ) {
        when (kind) {
            0 -> {
                val iconView = subject as AppCompatImageView
                val game = payload as Game
                val holder = extra as AdapterItemViewHolder
                // A null isFolder counts as not a folder, so the white icon loads.
                val imageUri = Uri.parse(
                        if (game.isFolder == true) "file:///android_asset/icon/folder.png"
                        else "file:///android_asset/icon/iconwhite.png"
                )

                iconView.load(imageUri) {
                    // Both caches are off, so each fallback load reads the asset again.
                    diskCachePolicy(CachePolicy.DISABLED)
                    memoryCachePolicy(CachePolicy.DISABLED)
                    scale(Scale.FILL)
                    transitionFactory(Transition.Factory.NONE)
                    placeholder(R.drawable.icon)
                    val themeContext = holder.itemView.context
                    val typedValue = TypedValue()
                    // Resolves colorPrimary from the row's own theme with references followed, so
                    // typedValue.data holds the color passed to the transformation.
                    themeContext.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
                    transformations(TintTransformation(typedValue.data))
                }
            }
            // The handler can run on whatever thread the coroutine failed on, so posting to the
            // main looper moves the follow-up onto the main thread.
            1 -> Handler(Looper.getMainLooper()).post(DeferredActionRunnable(2, subject as GameListAdapter, payload as Ref.ObjectRef<*>, extra as Context))
            2 -> {
                // requireActivity throws if the fragment is no longer attached.
                val activity: Activity = (subject as LauncherFragment).requireActivity()
                activity.runOnUiThread(ShowMessageRunnable(payload as Ref.ObjectRef<out Any>, extra as Context))
                val stackTrace = Log.getStackTraceString(exception)
                LogUtils.logMessage(stackTrace)
            }
            else -> Handler(Looper.getMainLooper()).post(DeferredActionRunnable(3, subject as Context, payload as Game, extra as Intent))
        }
    }
}
