package cyou.alrira.alrira.adapters

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Shared stateless instance for a dialog button that needs no action.
 */
internal object ShowMenuAlternateEmptyDialogCallbackA : (MaterialDialog) -> Unit {
    override operator fun invoke(it: MaterialDialog) {
        // Nothing to do when the dialog button is pressed
    }
}
