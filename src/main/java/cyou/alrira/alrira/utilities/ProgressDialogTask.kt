package cyou.alrira.alrira.utilities

import android.content.Context
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref

/**
 * Runnable that shows a non-cancelable progress dialog, or dismisses it and shows
 * an error dialog depending on mode.
 *
 * **Mode meanings:**
 * - Mode 0: Show indeterminate progress dialog
 * - Other modes: Dismiss progress dialog and show error dialog with OK button
 */
class ProgressDialogTask(
    private val dialogRef: Ref.ObjectRef<MaterialDialog?>,
    private val context: Context,
    private val mode: Int,
) : Runnable {

    /**
     * This builds and shows dialogs, so it has to run on the main thread; FileDeleteCallback posts
     * it through a main-looper Handler.
     */
    override fun run() {
        when (mode) {
            // The dialog is stored in dialogRef so that a later run in another mode can dismiss
            // it.
            0 -> {
                // Show indeterminate progress dialog
                dialogRef.element = SafeDialog(context).cancelable(false).customView(
                    viewRes = R.layout.progress_dialog
                )

                // The views are looked up with safe calls, so a layout without one of these ids
                // skips that step instead of throwing.
                val indicator = dialogRef.element?.getCustomView()?.findViewById<LinearProgressIndicator?>(
                    R.id.progress_indicator
                )
                val label = dialogRef.element?.getCustomView()?.findViewById<TextView?>(
                    R.id.progress_label
                )

                indicator?.isIndeterminate = true
                label?.setText(R.string.extract_disc_image)

                dialogRef.element?.show()
            }

            else -> {
                // Dismiss progress dialog and show error dialog
                dialogRef.element?.dismiss()
                // A new dialog is built here because the one in dialogRef has just been dismissed.
                // dialogRef.element is not cleared.
                val dialog = SafeDialog(context)
                dialog.title(R.string.extract_game_title)
                dialog.message(R.string.extract_game_error)
                // The OK button is bound to this same dialog through ButtonActionCallback mode 3.
                dialog.positiveButton(R.string.ok, click = ButtonActionCallback(dialog, 3))
                dialog.show()
            }
        }
    }
}
