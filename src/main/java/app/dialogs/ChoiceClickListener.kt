/*
 * Handles clicks for two uses chosen by kind. A non-zero kind duplicates a virtual gamepad button
 * beside the original, saves the layout and dismisses the dialog in the holder. Kind 0 opens a
 * single-choice list for an option, starting at its current value, with a callback that receives
 * the store, the option and the button.
 */
package app.dialogs

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.button.MaterialButton
import cyou.alrira.alrira.options.Options
import cyou.alrira.alrira.options.Options.OptionItem
import cyou.alrira.alrira.options.SingleChoiceCallback
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.joipad.GamepadButton
import java.util.UUID
import kotlin.jvm.internal.Ref

class ChoiceClickListener(
    @JvmField val owner: Any,
    @JvmField val view: View,
    @JvmField val label: Any,
    @JvmField val dialogRef: Any,
    @JvmField val kind: Int,
) : View.OnClickListener {
    override fun onClick(clicked: View?) {
        if (kind != 0) {
            val button = owner as GamepadButton
            val editor = view as VirtualGamepadView
            val panel = label as Button
            val holder = dialogRef as Ref.ObjectRef<AlertDialog>
            // The copy goes one button width plus 20 sdp to the right if its right half still fits
            // the editor width, or the same distance left otherwise. If that puts its left edge
            // below 0, it keeps the original centerX. For example, with width 100, centerX 900, a
            // gap of 40 and an editor width of 1000, the right side gives 900+100+40+50=1090,
            // which is over 1000, so the copy goes left to 760.
            val newButton = button.copy(
                id = UUID.randomUUID().toString(),
                centerX = (if (
                    button.centerX + button.width + editor.sdpToPx(20)
                    + button.width / 2 <= editor.width
                ) {
                    button.centerX + button.width + editor.sdpToPx(20)
                } else {
                    button.centerX - button.width - editor.sdpToPx(20)
                }).let {
                    if (it - button.width / 2f < 0f) button.centerX else it
                },
                centerY = button.centerY,
            )
            editor.buttons.add(newButton)
            editor.saveLayout()
            panel.invalidate()
            holder.element?.dismiss()
            return
        }
        val option = owner as OptionItem
        val item = label as Options
        val button = dialogRef as MaterialButton
        val values = option.options
        // A value not in the list gives -1, and a null list gives 0.
        val selected = values?.indexOf(option.value) ?: 0
        MaterialDialog(view.context).show {
            listItemsSingleChoice(
                items = values ?: emptyList(),
                initialSelection = selected,
                selection = SingleChoiceCallback(item, option, button),
            )
        }
    }
}
