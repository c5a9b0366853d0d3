/*
 * Completion handler for coroutine jobs, with its behavior chosen by an action code set in the
 * constructor. Actions 0 to 2 deliver a Uri to a LauncherFragment held in a Ref. Action 0 checks
 * whether the launcher is already there; if not, it navigates to it, starts a job that waits for
 * the fragment, and chains a new handler with action 2 to that job. Action 3 ends a backup
 * restore: it closes the progress dialog, deletes the extraction folder and shows a success or
 * failure dialog. The state and argument fields hold different types per action and are cast back
 * in invoke.
 */
package cyou.alrira.alrira.activities

import android.net.Uri
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LogUtils.logMessage
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class IntentResultHandler : (Throwable?) -> Unit {
    /**
     * 0, 1 and 2 select the Uri branches. Any other value, in practice the 3 from the restore
     * constructor, runs the restore cleanup branch.
     */
    private val action: Int
    private val activity: MainActivity
    /**
     * A Ref holding the launcher for the Uri actions, or the progress dialog for the restore
     * action.
     */
    private val state: Any
    /**
     * The Uri for the Uri actions, or the extraction folder for the restore action. It is typed
     * Comparable because both Uri and File implement it.
     */
    private val argument: Comparable<*>

    constructor(action: Int, uri: Uri, activity: MainActivity, launcherRef: Ref.ObjectRef<*>) {
        this.action = action
        this.activity = activity
        this.state = launcherRef
        this.argument = uri
    }

    /**
     * Shorthand for action 0, used when the launcher may not exist yet.
     */
    constructor(uri: Uri, activity: MainActivity, launcherRef: Ref.ObjectRef<*>) {
        this.action = 0
        this.state = launcherRef
        this.activity = activity
        this.argument = uri
    }

    constructor(progressDialog: MaterialDialog, extractDir: File, activity: MainActivity) {
        this.action = 3
        this.state = progressDialog
        this.argument = extractDir
        this.activity = activity
    }

    /**
     * cause is the job's exception, or null when the job completed normally. The Uri actions
     * ignore it.
     */
    override fun invoke(cause: Throwable?) {
        when (action) {
            0 -> {
                val launcherRef = state as Ref.ObjectRef<*>
                val uri = argument as Uri
                if (launcherRef.element is LauncherFragment) {
                    Log.d("Launcher", "ShowDialog")
                    activity.runOnUiThread(LauncherUpdateRunnable(0, uri, activity, launcherRef))
                } else {
                    // The launcher is not shown yet: navigate to it and hand the Uri over once it exists.
                    activity.runOnUiThread(MainUiRunnable(activity, 1))
                    // A fresh empty Ref handed to awaitLauncherFragment. The chained handler with
                    // action 2 reads it only after that job ends.
                    val fragmentRef = Ref.ObjectRef<LauncherFragment>()
                    activity.scope.launch {
                        activity.awaitLauncherFragment(fragmentRef)
                    }.invokeOnCompletion(IntentResultHandler(2, uri, activity, fragmentRef))
                }
            }

            1 -> {
                val launcherRef = state as Ref.ObjectRef<*>
                val uri = argument as Uri
                activity.runOnUiThread(LauncherUpdateRunnable(1, uri, activity, launcherRef))
            }

            2 -> {
                val launcherRef = state as Ref.ObjectRef<*>
                val uri = argument as Uri
                activity.runOnUiThread(LauncherUpdateRunnable(uri, activity, launcherRef))
            }

            else -> {
                val progressDialog = state as MaterialDialog
                val extractDir = argument as File
                // Dismissed before cleanup so the dialog closes even if deleting the folder
                // throws. Such an error is only logged and does not change which result dialog
                // follows.
                progressDialog.dismiss()
                try {
                    if (extractDir.exists()) {
                        FileUtils.deleteRecursively(extractDir)
                    }
                } catch (e: Exception) {
                    logMessage(Log.getStackTraceString(e))
                }
                // The result dialog depends only on the job's outcome: MainUiRunnable action 3 on
                // success, action 4 on failure.
                if (cause == null) {
                    activity.runOnUiThread(MainUiRunnable(activity, 3))
                } else {
                    logMessage(Log.getStackTraceString(cause))
                    activity.runOnUiThread(MainUiRunnable(activity, 4))
                }
            }
        }
    }
}
