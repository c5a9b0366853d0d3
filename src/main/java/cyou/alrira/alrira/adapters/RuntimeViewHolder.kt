package cyou.alrira.alrira.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cyou.alrira.alrira.utilities.RuntimeManager

/**
 * Carries the RuntimeManager together with the row view, so code that binds the row can reach it.
 */
class RuntimeViewHolder(
    view: View,
    val runtimeManager: RuntimeManager
) : RecyclerView.ViewHolder(view)
