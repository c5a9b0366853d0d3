/*
 * Runs one of three dialog outcomes, picked by switchCase, when posted as a Runnable. Case 0 hands
 * ArchiveDialogAction the code 1, and case 1 hands it the code 0. Any other value dismisses the
 * dialog in gameReference, so the Ref must then hold a MaterialDialog.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.LauncherUtils
import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class DialogRunnable(val switchCase: Int, val launcherFragment: LauncherFragment, val gameReference: Ref.ObjectRef<out Any>) :
    Runnable {
    override fun run() {
        when (switchCase) {
            0 -> {
                // The extraction error: the dialog closes and a snackbar tells of it.
                ArchiveDialogAction(1, `launcherFragment`, `gameReference` as Ref.ObjectRef<Any?>)()
            }

            1 -> {
                // The dialog closes and the retry message opens.
                ArchiveDialogAction(0, `launcherFragment`, `gameReference` as Ref.ObjectRef<Any?>)()
            }

            else -> {
                (
                    `gameReference`.element as MaterialDialog
                ).`dismiss`()
                // requireContext and requireView throw if the fragment is no longer attached when
                // this runs.
                `LauncherUtils`.`showSnackbar`(`launcherFragment`.`requireContext`(), `launcherFragment`.`requireView`(), `R`.string.game_launch_error_snackbar)
            }
        }
    }
}
