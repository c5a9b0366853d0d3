package cyou.alrira.alrira.adapters

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.AppCompatImageView
import coil.request.ErrorResult
import coil.request.ImageRequest

// Falls back to the default icon when a remote icon fails to load.
class IconRequestListener(val view: AppCompatImageView, val holder: AdapterItemViewHolder) : ImageRequest.Listener {
    /**
     * Posting queues the fallback for later on the main looper instead of starting a new request
     * inside the error callback.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        Handler(Looper.getMainLooper()).post(DefaultIconLoader(view, holder))
    }
}
