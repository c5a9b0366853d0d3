package cyou.alrira.alrira.utilities

import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.activities.MainActivity

/**
 * Dialog button callback that performs a mode-specific action.
 *
 * **Mode meanings:**
 * - Mode 0: Navigate to home screen of the target [MainActivity]
 * - Other modes: Dismiss the target dialog
 */
class DialogActionCallback(
    private val target: Any,
    private val mode: Int,
) : Function1<MaterialDialog, Unit> {
    /**
     * The dialog argument is ignored. target must be a MainActivity in mode 0 and a MaterialDialog
     * otherwise, or the cast throws.
     */
    override fun invoke(dialog: MaterialDialog) {
        when (mode) {
            0 -> (target as MainActivity).navigateHome()
            else -> (target as MaterialDialog).dismiss()
        }
    }
}
