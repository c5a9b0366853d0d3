/*
 * Handles settings menu clicks by type. Type 0 saves the settings on an IO coroutine for the game
 * captured at click time. Type 1 shows the three RPG Maker runtimes in a single-choice list and
 * hands the pick to RuntimeSelectionListener together with the label-to-id map. Any other type
 * opens a folder chooser at storagePath that allows new folders, and its positive button runs
 * SettingsActionCallback mode 2.
 */
package cyou.alrira.alrira.fragments

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.RuntimeSelectionListener
import dialogs.SafeDialog
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsMenuClickListener(
    private val settingsFragment: SettingsFragment,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                // currentGame is read before the launch, so the save targets the game shown when
                // the button was pressed even if it changes before the coroutine runs.
                val game = settingsFragment.currentGame
                // Failures while saving are swallowed by the handler
                CoroutineScope(Dispatchers.IO).launch(
                    CoroutineExceptionHandler { _, _ -> }
                ) {
                    saveSettingsCoroutine(settingsFragment, game)
                }
            }
            1 -> {
                val context = settingsFragment.requireContext()

                // mapOf keeps insertion order, so the list shows these labels in this order, and
                // the listener receives the same map to go from a label to its id.
                val rpgmVersions =
                    mapOf<CharSequence, String>(
                        "RPG Maker XP" to "rpgmxp",
                        "RPG Maker VX" to "rpgmvx",
                        "RPG Maker VX Ace" to "rpgmvxace",
                    )

                context.let { ctx ->
                    val dialog = MaterialDialog(ctx)
                    dialog.listItemsSingleChoice(
                        items = rpgmVersions.keys.toList(),
                        selection = RuntimeSelectionListener(ctx, rpgmVersions)
                    )
                    dialog.positiveButton(res = R.string.ok)
                    dialog.show()
                }
            }
            else -> {
                SafeDialog(settingsFragment.requireContext()).apply {
                    title(R.string.pick_folder)
                    folderChooser(
                        settingsFragment.requireContext(),
                        File(settingsFragment.storagePath),
                        allowFolderCreation = true,
                        selection = FileChooserCallback(1)
                    )
                    positiveButton(click = SettingsActionCallback(settingsFragment, 2))
                }.show()
            }
        }
    }
}
