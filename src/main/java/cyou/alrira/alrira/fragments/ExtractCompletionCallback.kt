/*
 * Runs as a job completion handler: only when the job ended without an exception and the shared
 * success flag is true does it post GameListRunnable to the fragment's activity UI thread.
 */
package cyou.alrira.alrira.fragments

import android.app.Dialog
import android.content.Context
import kotlin.jvm.internal.Ref

class ExtractCompletionCallback(
    private val successFlag: Ref.BooleanRef,
    private val fragment: LauncherFragment,
    private val dialog: Ref.ObjectRef<Dialog?>,
    private val activity: Context
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        if (e == null && successFlag.element) {
            fragment.requireActivity().runOnUiThread(
                GameListRunnable(
                    activity,
                    fragment,
                    dialog
                )
            )
        }
    }
}
