package cyou.alrira.alrira.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.utilities.AdBannerTask
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler

class PatchErrorHandler(
    private val adapter: GameListAdapter,
    private val progDialog: Ref.ObjectRef<MaterialDialog?>,
    private val ctx: Context
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Every failure, whatever the exception, posts the patch error dialog (AdBannerTask's third
     * mode, which closes the progress dialog first) to the main thread. The exception is not passed on.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Handler(Looper.getMainLooper()).post { AdBannerTask(progDialog.element, ctx, 2).run() }
    }
}
