@file:JvmName("PoolingContainer")

package app.pooling

import android.view.View
import androidx.core.view.allViews
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.R

/**
 * Visits this view and every descendant, giving any view without a listener holder an empty one,
 * then releases its listeners newest first.
 */
fun View.callPoolingContainerListeners() {
    allViews.forEach { childView ->
        // 获取标记的监听器列表
        (childView.getTag(listenerHolderTag) as ListenerHolder?
            ?: ListenerHolder().also { childView.setTag(listenerHolderTag, it) })
            .listeners.asReversed().forEach { listener ->
                (listener as PoolingContainerListener).onRelease()
            }
    }
}

@JvmField
val listenerHolderTag: Int = R.id.pooling_container_listener_holder_tag

@JvmField
val isPoolingContainerTag: Int = R.id.is_pooling_container_tag
