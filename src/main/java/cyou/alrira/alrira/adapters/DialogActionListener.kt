/*
 * Routes a dialog's item-selection callback to one of three behaviours chosen by kind. The
 * constructor's three values carry the setting, and invoke's arguments carry the dialog, the
 * picked index and the picked label. Kind 0 acts on a file-manager menu. It either opens the
 * save-location flow on the shared JoiFile or starts a background job behind a progress dialog.
 * Kind 1 records a profile choice, and any other kind rebinds a key mapping. Each branch casts to
 * fixed types, so values that do not fit their kind fail with a ClassCastException.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator

import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import keybindings.KeyBinding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import java.io.File

import kotlin.jvm.internal.Ref

class DialogActionListener(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(
        one: Any?,
        two: Any?,
        three: Any?,
    ) {
        when (kind) {
            0 -> {
                val context = first as Context
                val game = second as File?
                val self = third as FileManagerAdapter
                val dialog = one as MaterialDialog
                val which = three as CharSequence

                // The picked label is matched against localized string resources, so it must equal
                // them exactly; any other label does nothing.
                if (which == context.resources.getString(R.string.save_location)) {
                    val currentJoiFile = AlriRa.joiFile
                    // This is set before the message dialog appears, so the JoiFile already holds
                    // the kind-0 FileManagerCallback that copies the game into the folder picked
                    // later.
                    currentJoiFile.onFolderSuccess = FileManagerCallback(0, context, game, currentJoiFile)

                    SafeDialog(context).apply {
                        message(R.string.save_location_message)
                        positiveButton(R.string.ok, click = DialogActionHandler(currentJoiFile, 1))
                        show()
                    }
                } else if (which == context.resources.getString(R.string.delete)) {
                    // Not cancelable, so it stays up while the deletion runs; the completion callback
                    // handles it afterwards.
                    val uiDialog =
                        SafeDialog(context).cancelable(false).customView(R.layout.installing)
                    val progress = uiDialog.getCustomView().findViewById<LinearProgressIndicator>(R.id.progress)
                    val text = uiDialog.getCustomView().findViewById<TextView>(R.id.message)
                    uiDialog.show()

                    // The job runs on the IO dispatcher. Its completion handler, built through
                    // FileManagerCallback's secondary constructor, passes the outcome to the main
                    // thread.
                    val job =
                        CoroutineScope(Dispatchers.IO).async(block = copyTransaction(game, text, context))

                    job.invokeOnCompletion(FileManagerCallback(uiDialog, context, self))
                }
            }
            1 -> {
                val selectedKey = first as Ref.ObjectRef<Any?>
                val profiles = second as Map<String, Any?>
                val button = third as Button

                val one = one as MaterialDialog
                val two = two as Int
                val three = three as CharSequence

                // The index picks from the map's keys in iteration order, so the list shown must
                // use that same order; an index past the end throws.
                selectedKey.element = profiles.keys.toList()[two]
                button.text = three
            }
            else -> {
                val self = first as KeyMappingAdapter
                val binding = second as KeyBinding
                val parentDialog = third as MaterialDialog

                val one = one as MaterialDialog
                val three = three as CharSequence

                Log.d("KeyMappingAdapter", "Choosed $three")

                val mappings = self.mappings

                // The replacement keeps the old button and device and takes its key code from the
                // label. For example, label A gives KEYCODE_A.
                mappings.remove(binding)
                mappings.add(
                    KeyBinding(
                        binding.button,
                        KeyEvent.keyCodeFromString("KEYCODE_$three"),
                        binding.device,
                    ),
                )
                // Sorting after the add puts the new binding in comparator order before every row
                // is redrawn and the parent dialog closes.
                mappings.sortWith(GameComparator(14))

                self.notifyDataSetChanged()

                parentDialog.dismiss()
            }
        }
    }
}
