/*
 * Chooses one of several behaviours by mode for a single callback object. Mode 1 opens the game's
 * download URL in a viewing activity. Mode 2 posts a DismissDialogCallback to the main thread, but
 * only when a non-null Throwable arrives. Every other mode posts a DialogDismissAction that
 * carries the throwable and a flag: 0 for mode 0, 1 for the rest.
 */
package cyou.alrira.alrira.utilities

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import dialogs.SafeDialog

class DialogCallback(dialog: SafeDialog, game: RuntimeInstaller, mode: Int) : Function1<Any?, Unit> {
    /**
     * The two-argument form always selects mode 1, the download-link behaviour.
     */
    constructor(game: RuntimeInstaller, dialog: SafeDialog) : this(dialog, game, 1)

    val game: RuntimeInstaller
    val dialog: SafeDialog
    val mode: Int

    init {
        this.dialog = dialog
        this.game = game
        this.mode = mode
    }

    override fun invoke(p1: Any?) {
        when (mode) {
            1 -> {
                val game: RuntimeInstaller = this.game
                val dialog: SafeDialog = this.dialog
                // This cast sits outside the try, so an argument that is not a MaterialDialog
                // throws here.
                p1 as MaterialDialog

                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(game.downloadUrl))
                    // Any failure, such as no installed activity accepting the URL, is swallowed,
                    // so the click silently does nothing.
                    dialog.context.startActivity(intent)
                } catch (e: Exception) {
                }
            }
            2 -> {
                val throwable: Throwable? = p1 as Throwable?

                if (throwable == null) {
                    return Unit
                }

                Handler(Looper.getMainLooper()).post(DismissDialogCallback(dialog, game, 0))
            }
            0 -> {
                Handler(Looper.getMainLooper()).post(DialogDismissAction(dialog, p1 as Throwable?, game, 0))
            }
            else -> {
                Handler(Looper.getMainLooper()).post(DialogDismissAction(dialog, p1 as Throwable?, game, 1))
            }
        }
        return Unit
    }
}
