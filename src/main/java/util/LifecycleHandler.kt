/*
 * Observes a lifecycle for one of two jobs chosen by the constructor. In mode 1 it resumes a
 * suspended coroutine when onCreate fires. In mode 0 it waits for the first onResume, posts a
 * DelayedEmojiLoader to the main looper 500 ms later and then unregisters itself.
 */
package util

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.emoji2.text.EmojiCompatInitializer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.h_2

class LifecycleHandler : DefaultLifecycleObserver {
    val mode: Int
    val target: Any

    constructor(continuation: h_2<Unit>) {
        mode = 1
        target = continuation
    }

    /**
     * The initializer is not stored; only the lifecycle is kept, so that onResume can remove this
     * observer.
     */
    constructor(initializer: EmojiCompatInitializer, lifecycle: Lifecycle) {
        mode = 0
        target = lifecycle
    }

    override fun onCreate(owner: LifecycleOwner) {
        if (mode != 0) {
            (target as h_2<Unit>).resumeWith(Result.success(Unit))
        }
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {
        if (mode == 0) {
            // Schedules the deferred load, then stops observing after the first resume
            (if (Build.VERSION.SDK_INT >= 28) HandlerFactory.createAsync(Looper.getMainLooper())
            else Handler(Looper.getMainLooper()))
                .postDelayed(DelayedEmojiLoader(), 500L)
            (target as Lifecycle).removeObserver(this)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
    }


}
