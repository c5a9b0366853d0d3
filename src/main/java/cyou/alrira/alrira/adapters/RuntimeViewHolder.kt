package cyou.alrira.alrira.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cyou.alrira.alrira.utilities.RuntimeFinder

/**
 * Carries the RuntimeFinder together with the row view, so code that binds the row can reach it.
 */
class RuntimeViewHolder(
    view: View,
    val runtimeManager: RuntimeFinder
) : RecyclerView.ViewHolder(view)
