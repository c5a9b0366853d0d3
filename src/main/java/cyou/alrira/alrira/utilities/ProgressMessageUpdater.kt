/*
 * Replaces a dialog's message with a label and a two-decimal percentage, so label "Extracting"
 * with 42.5f gives "Extracting 42.50%".
 */
package cyou.alrira.alrira.utilities

import dialogs.SafeDialog

internal class ProgressMessageUpdater(
    private val dialogBuilder: SafeDialog,
    private val label: String,
    private val progress: Float,
) : Runnable {
    override fun run() {
        dialogBuilder.message(text = label + " " + String.format(
            "%.2f",
            progress
        ) + "%")
    }
}
