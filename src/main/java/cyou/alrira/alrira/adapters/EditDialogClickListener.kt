package cyou.alrira.alrira.adapters

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.list.listItems
import cyou.alrira.commons.models.Game
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The edit dialog's two pickers. Kind 0 lists the engines and stores the chosen one's key in the
 * type box; kind 1 picks an image file, starting in the game's folder, for the icon box.
 */
class EditDialogClickListener private constructor(
    val kind: Int,
    val context: Context,
    val game: Game,
    val value: Ref.ObjectRef<String>,
    val first: Any,
    val second: Any?,
) : View.OnClickListener {

    constructor(context: Context, engineNames: Map<String, String>, game: Game, type: Ref.ObjectRef<String>, typeButton: Button) :
        this(0, context, game, type, engineNames, typeButton)

    constructor(context: Context, game: Game, icon: Ref.ObjectRef<String>, iconName: TextView, iconPreview: ImageView) :
        this(1, context, game, icon, iconName, iconPreview)

    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val engineNames = first as Map<String, String>
                MaterialDialog(context).show {
                    // Listed in the map's order, which GameTypeSelectedListener relies on.
                    listItems(items = engineNames.values.toList(), selection = GameTypeSelectedListener(value, engineNames, second as Button))
                }
            }
            else -> {
                MaterialDialog(context).show {
                    fileChooser(context, initialDirectory = File(game.folder), filter = ImageFileFilter,
                        selection = IconSelectedListener(value, first as TextView, second as ImageView, this))
                }
            }
        }
    }
}
