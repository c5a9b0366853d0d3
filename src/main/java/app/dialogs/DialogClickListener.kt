/*
 * Handles three click actions chosen by kind, each casting the three captured values to what it
 * needs. Kind 0 opens a file chooser for an option, and its positive button hands the choice to a
 * callback. Kind 1 deletes a gamepad button from the editor unless it is marked undeletable. Any
 * other kind asks the system to uninstall a runtime's package.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import cyou.alrira.alrira.options.FileChooserCallback
import cyou.alrira.alrira.options.Options
import cyou.alrira.alrira.options.Options.OptionItem
import cyou.alrira.alrira.utilities.RuntimeInfo
import cyou.alrira.alrira.utilities.RuntimeManager
import cyou.alrira.commons.joipad.VirtualGamepadView
import cyou.joiplay.commons.joipad.GamepadButton
import kotlin.jvm.internal.Ref

class DialogClickListener(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val payload: Any,
    @JvmField val holder: Any,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val native = target as View
                val option = payload as Options
                val o = holder as OptionItem
                MaterialDialog(native.context).show {
                    // waitForPositiveButton holds back the selection until the positive button is
                    // pressed, and FileChooserCallback then receives this dialog.
                    fileChooser(native.context, waitForPositiveButton = true)
                    positiveButton(2131886223, click = FileChooserCallback(option, o, this))
                    negativeButton(2131886181, null)
                }
            }
            1 -> {
                val editor = target as VirtualGamepadView
                val c = payload as GamepadButton
                val o = holder as Ref.ObjectRef<AlertDialog>
                if (!c.isUndeletable) {
                    editor.buttons.remove(c)
                    editor.selectedButton = null // 取消选中
                    editor.saveLayout()
                    editor.invalidate()
                }
                // The dialog is dismissed even when an undeletable button was kept.
                o.element?.dismiss()
            }
            else -> {
                val native = target as RuntimeManager
                val runtime = payload as RuntimeInfo
                val o = holder as MaterialDialog
                val packageName = runtime.packageName
                try {
                    val intent =
                        Intent(Intent.ACTION_DELETE).apply { data = Uri.parse("package:$packageName") }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    native.context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                o.dismiss()
                return
            }
        }
    }
}
