/*
 * Pairs an Intent with an optional RuntimeInfo, and both fields stay mutable.
 */
package cyou.alrira.alrira.utilities

import android.content.Intent

data class IntentData(var runtimeInfo: RuntimeInfo? = null, var intent: Intent)
