/*
 * Formats a byte count as a short string using 1024-based units, up to TB.
 */
package cyou.alrira.alrira.utilities

import android.app.Activity
import cyou.alrira.alrira.hub.HubActivity
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

class SizeFormatter(activity: HubActivity) {

    val context: Activity = activity

    companion object {
        @JvmStatic
        fun formatSize(size: Long): String {
            if (size <= 0) return "0"
            val units = arrayOf("B", "kB", "MB", "GB", "TB")
            // Finds the unit index as log base 1024 of the size, e.g. 1536 gives about 1.06,
            // truncated to 1, and 1536/1024 prints "1.5 kB".
            val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
            // Format using units per level
            val formattedSize =
                DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble()))
            return "$formattedSize ${units[digitGroups]}"
        }
    }

}
