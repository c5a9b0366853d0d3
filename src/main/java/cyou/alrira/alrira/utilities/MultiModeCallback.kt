/*
 * Runs one of several unrelated actions chosen by an integer mode. The payload and context are
 * stored as Any and cast only inside invoke to the types that mode expects, so a wrong pairing
 * fails with ClassCastException when the callback runs, not when it is built. The
 * activity-starting modes catch their own launch failures, mode 1 hands work to the main thread,
 * and mode 2 writes into a caller-owned map.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RelativeLayout
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.activities.MainActivity
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.Serializable
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Generic callback that serves several purposes depending on its mode.
 *
 * **Mode meanings:**
 * - Mode 0: Open a URL in an external app, logging any failure
 * - Mode 1: Post a view update for a [RelativeLayout] depending on the result
 * - Mode 2: Store the search score of a [GameEntry] for a query
 * - Other modes: Start the wrapped intent, navigating home on failure
 */
class MultiModeCallback(private val mode: Int, private val payload: Any, private val context: Any) :
    Function1<Any?, Unit> {

    /**
     * Same as the primary constructor with the arguments reordered; mode comes last.
     */
    constructor(payload: Serializable, context: Any, mode: Int) : this(mode, payload as Any, context as Any)

    /**
     * Always uses mode 3, which reaches the else branch and starts the wrapped intent.
     */
    constructor(context: Context, intentData: IntentData) : this(3, intentData as Any, context as Any)

    override fun invoke(result: Any?) {
        when (mode) {
            0 -> {
                val launcherUrl = payload as Ref.ObjectRef<String?>
                val ctx = context as Context
                // A failure to launch, such as no app handling the URL, is caught and logged
                // instead of crashing the caller.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(launcherUrl.element)
                    )
                    ctx.startActivity(intent)
                } catch (e: Exception) {
                    val message = "Launcher : " + Log.getStackTraceString(e)
                    val appContext = AlriRa.applicationContext!!
                    Log.d("AlriRa", message)
                    // Write the log entry in the background
                    CoroutineScope(Dispatchers.IO).launch(LogExceptionHandler(CoroutineExceptionHandler, 3)) {
                        LogUtils.logMessage(message)
                    }
                }
            }

            1 -> {
                val adUnitId = payload as Ref.ObjectRef<*>
                val layout = context as RelativeLayout
                // The banner task is posted only when there is no result and an ad unit id is set;
                // any other case posts a mode-1 view update, and errors while posting it are
                // swallowed.
                if (result == null && adUnitId.element != null) {
                    Handler(Looper.getMainLooper()).post(AdBannerTask(layout, adUnitId, 0))
                } else {
                    try {
                        Handler(Looper.getMainLooper()).post(ViewUpdateRunnable(layout, 1))
                    } catch (_: Exception) {
                    }
                }
            }

            2 -> {
                val query = payload as String
                val scores = context as HashMap<GameEntry, Any?>
                val entry = result as GameEntry
                // The title and the query are both trimmed and lowercased with the default locale
                // before tokenizing, so the score does not depend on letter case or surrounding
                // spaces.
                val title = entry.title.trim().lowercase(Locale.getDefault())
                val titleWords = SearchUtils.tokenize(title)
                val normalizedQuery = query.trim().lowercase(Locale.getDefault())
                // Stores one score per entry in the caller's map; invoking again for the same
                // entry overwrites its earlier score.
                scores[entry] = SearchUtils.similarity(titleWords, SearchUtils.tokenize(normalizedQuery))
            }

            else -> {
                val wrapper = payload as IntentData
                val ctx = context as Context
                try {
                    // On failure the fallback casts the context to MainActivity, so any other
                    // Context throws a ClassCastException from inside the catch block.
                    ctx.startActivity(wrapper.intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    (ctx as MainActivity).navigateHome()
                }
            }
        }
    }
}
