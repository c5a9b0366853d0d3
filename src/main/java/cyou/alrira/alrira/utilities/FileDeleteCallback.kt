package cyou.alrira.alrira.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import util.BackgroundTask
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Callback with two modes, chosen by the constructor used:
 *
 * - Mode 1 (game, intent): posts a [RuntimeTask] to the main thread.
 * - Mode 0 (flag, file): on error or when the flag is false, shows the error dialog;
 *   otherwise deletes the file and posts the result to the main thread.
 */
class FileDeleteCallback private constructor(
    private val mode: Int,
    private val context: Context,
    private val resultDialogRef: Ref.ObjectRef<MaterialDialog?>,
    private val gameOrDeletionFailed: Any?,
    private val intentOrZipFile: Any?,
) : Function1<Throwable?, Unit> {

    /**
     * Mode 1: the game and intent are kept and handed to RuntimeTask on invoke.
     */
    constructor(
        context: Context,
        game: Game,
        resultDialogRef: Ref.ObjectRef<MaterialDialog?>,
        intent: android.content.Intent
    ) : this(1, context, resultDialogRef, game, intent)

    /**
     * Mode 0: the flag is read when invoked, not when constructed, so later writes to it are seen.
     */
    constructor(
        deleted: Ref.BooleanRef,
        htmlZip: File,
        resultDialogRef: Ref.ObjectRef<MaterialDialog?>,
        context: Context
    ) : this(0, context, resultDialogRef, deleted, htmlZip)

    /**
     * error is checked only in mode 0. Mode 1 posts the RuntimeTask whatever error holds.
     */
    override fun invoke(error: Throwable?) {
        when (mode) {
            1 -> {
                // These casts depend on the constructor that was used, because the private fields
                // are typed Any?. A mode that does not match its payload throws
                // ClassCastException.
                val game = gameOrDeletionFailed as Game
                val intent = intentOrZipFile as android.content.Intent
                Handler(Looper.getMainLooper()).post(RuntimeTask(context, game, resultDialogRef, intent, 1))
            }
            else -> {
                val deleted = gameOrDeletionFailed as Ref.BooleanRef
                val zipFile = intentOrZipFile as File
                // A reported error or a false flag sends control to ProgressDialogTask mode 1,
                // which dismisses the progress dialog and shows the error dialog.
                val shouldNavigateHome = error != null || !deleted.element

                if (shouldNavigateHome) {
                    Handler(Looper.getMainLooper()).post(ProgressDialogTask(resultDialogRef, context, 1))
                } else {
                    // Delete the file and report the result on the main thread
                    val result = Ref.BooleanRef()
                    result.element = true
                    try {
                        result.element = zipFile.delete()
                    } catch (_: Exception) {
                        result.element = false
                    }
                    // The deletion runs on the invoking thread; only the report goes to the main
                    // thread, through BackgroundTask mode 4.
                    Handler(Looper.getMainLooper()).post(BackgroundTask(4, resultDialogRef, context, result))
                }
            }
        }
    }
}
