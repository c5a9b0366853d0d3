package cyou.alrira.alrira.adapters

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.commons.models.Game
import kotlin.jvm.internal.Ref

/**
 * The edit dialog's save button: takes the typed title and version and the picked icon and type,
 * stores the game and refreshes its row.
 */
class SaveGameClickListener(
    val title: Ref.ObjectRef<String?>,
    val titleLayout: TextInputLayout,
    val version: Ref.ObjectRef<String?>,
    val versionLayout: TextInputLayout,
    val game: Game,
    val icon: Ref.ObjectRef<String>,
    val type: Ref.ObjectRef<String>,
    val holder: AdapterItemViewHolder,
    val adapter: GameListAdapter,
    val context: Context,
    val dialog: MaterialDialog,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        title.element = titleLayout.editText?.text?.toString()
        version.element = versionLayout.editText?.text?.toString()

        game.title = title.element ?: game.title
        game.version = version.element
        // The icon box holds a placeholder label until an image is picked.
        if (icon.element != context.getString(2131886319)) {
            game.icon = icon.element
        }
        game.type = type.element

        adapter.saveGame(game)
        adapter.notifyItemChanged(holder.bindingAdapterPosition)
        dialog.dismiss()
    }
}
