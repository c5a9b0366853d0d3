/*
 * List-choice callback that stores the picked type key in the shared reference and puts its label
 * on the button.
 */
package cyou.alrira.alrira.adapters

import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import kotlin.jvm.internal.Ref

class GameTypeSelectedListener(private val gameType: Ref.ObjectRef<String>,
                               private val typeMap: Map<String, String>,
                               private val gameTypeBtn: Button) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(p1: MaterialDialog, index: Int, name: CharSequence) {
        // The index selects the nth key, so the list items must follow typeMap's key order.
        gameType.element = typeMap.keys.toList()[index]
        gameTypeBtn.text = name
    }
}
