/*
 * Runnable that holds two untyped values, payload and extra, and casts them back according to type
 * when run. Type 0 gives a title field its suggestions. Type 1 closes a dialog and opens the game
 * entry dialog. Any other type rebuilds the fragment's game list, closes a dialog and, for certain
 * game types that have a file, asks whether to extract. The secondary constructor builds type 1,
 * with the dialog reference as payload and the context as extra.
 */
package cyou.alrira.alrira.fragments

import android.content.Context
import android.widget.AutoCompleteTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.GameListAdapter
import cyou.alrira.alrira.adapters.GameTitleAdapter
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.RgssaCancelListener
import cyou.alrira.alrira.utilities.RgssaExtractConfirmListener
import dialogs.SafeDialog
import java.io.File
import kotlin.jvm.internal.Ref

class GameListRunnable(
    val fragment: LauncherFragment,
    val payload: Any?,
    val extra: Any?,
    val type: Int
) : Runnable {
    constructor(context: Context, fragment: LauncherFragment, dialog: Ref.ObjectRef<*>) : this(
        fragment,
        dialog,
        context,
        1
    )

    override fun run() {
        when (type) {
            0 -> {
                // These casts throw if payload or extra is not the class that this type expects;
                // the list itself is filtered, so elements that are not GameEntry are dropped
                // rather than failing.
                val list = payload as List<*>
                val inputLayout = extra as TextInputLayout
                // The title suggestions are ready: the title field offers them.
                (inputLayout.editText as? AutoCompleteTextView)?.setAdapter(
                    GameTitleAdapter(fragment.requireContext(), inputLayout, ArrayList(list.filterIsInstance<GameEntry>()))
                )
            }
            1 -> {
                val dialog = payload as Ref.ObjectRef<MaterialDialog>
                val context = extra as Context
                dialog.element.dismiss()
                fragment.showGameEntryDialog(context)
            }
            else -> {
                val dialog = payload as Ref.ObjectRef<MaterialDialog>
                val game = extra as Ref.ObjectRef<File?>
                // Only games without a parent game are shown at the top level
                val loadGamesObjects = ArrayList(fragment.games.filter { it.parentGame.isNullOrBlank() })
                // refreshLayout attaches the fragment's adapter, so the new one goes there
                fragment.adapter = GameListAdapter(loadGamesObjects, fragment.games, fragment.defaultIndex)
                fragment.refreshLayout(null, null)

                // The dialog is closed only after the new adapter is in place and the layout has
                // been refreshed.
                dialog.element.dismiss()

                val hasFile = game.element != null
                // Plain `or` and `and` evaluate every operand, so both type checks always run; the
                // prompt appears only for type rpgmxp or mkxp-z when a file was chosen.
                if ((fragment.gameEntry.type.contentEquals("rpgmxp") or fragment.gameEntry.type.contentEquals("mkxp-z")) and hasFile) {
                    val context = fragment.requireContext()
                    // hasFile was true, so element was non-null at that check.
                    val gameObject = game.element!!
                    // Yes passes the prompt, context and chosen file to the confirm listener, and
                    // No passes only the prompt to the cancel listener.
                    val prompt = SafeDialog(context)
                    prompt.message(R.string.object_id_manual_mapping_message)
                        .positiveButton(R.string.yes, click = RgssaExtractConfirmListener(prompt, context, gameObject))
                        .negativeButton(R.string.no, click = RgssaCancelListener(prompt))
                        .show()
                }
            }
        }
    }
}
