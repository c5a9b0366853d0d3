/*
 * Dispatches a dialog button press by kind. Kind 0 writes a key-mapping adapter's bindings to
 * keymap.json, kind 1 asks the system to pick a document tree for a JoiFile, kind 2 saves options
 * through SaveOptionsCallback, and any other kind dismisses the dialog passed as target. target
 * must be of the type that its kind casts to.
 */
package cyou.alrira.alrira.adapters

import android.content.Intent
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.file.JoiFile
import cyou.alrira.alrira.options.Options
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class DialogActionHandler(val target: Any?, val kind: Int) : Function1<MaterialDialog, Unit> {
    override operator fun invoke(it: MaterialDialog) {
        when (kind) {
            0 -> {
                val keyMapping = target as KeyMappingAdapter
                val game = keyMapping.game
                Log.d("KeyMappingAdapter", "Saving keymap")
                try {
                    // A game folder on external storage keeps keymap.json beside it, where
                    // KeyMappingAdapter reads it; any other goes under AlriRa/games/<id>.
                    val path = if (game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)) "${game.folder}/keymap.json" else "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${game.id}/keymap.json"
                    val keymapFile = File(path)

                    // mkdirs creates every missing level of the directory chain before the write.
                    if (!keymapFile.parentFile!!.exists()) {
                        keymapFile.parentFile!!.mkdirs()
                    }

                    // Each mapping becomes one {button, keycode, device} object, kept in the order
                    // of keyMapping.mappings.
                    val keymap = JSONArray()

                    for (mapping in keyMapping.mappings) {
                        val item = JSONObject()
                        item.put("button", mapping.button)
                        item.put("keycode", mapping.keycode)
                        item.put("device", mapping.device)
                        keymap.put(item)
                    }

                    // The context is read from the dialog before launching, so the toast can use
                    // it after the write finishes on the IO dispatcher.
                    val context = it.context
                    CoroutineScope(Dispatchers.IO).launch {
                        // A false result from saveConfigCoroutine is reported by a toast, which
                        // must be posted from the main thread.
                        if (!saveConfigCoroutine(keymapFile, keymap)) withContext(Dispatchers.Main) {
                            Toast.makeText(context, "The key mapping could not be saved.", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    // Errors while building the path or the JSON are only logged, and the user
                    // sees no message.
                    Log.d("KeyMappingDialog", Log.getStackTraceString(e))
                }
            }
            1 -> {
                val exporter = target as JoiFile?
                if (exporter != null) {
                    Log.d("JoiFile", "openFolder")
                    // The chosen tree comes back to the activity's onActivityResult under this
                    // request code.
                    exporter.activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 61469)
                }
            }
            // The options dialog's save is SaveOptionsCallback's.
            2 -> SaveOptionsCallback(target as Options).invoke(it)
            else -> {
                val dialog = target as MaterialDialog
                dialog.dismiss()
            }
        }
    }
}
