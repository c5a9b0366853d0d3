package cyou.alrira.alrira.adapters

import android.content.Intent
import android.os.Environment
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.SettingsFactory
import app.documents.DocumentExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.dialogs.GameOptions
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
                    // A game folder whose path contains the external storage root keeps
                    // keymap.json beside it; any other goes under AlriRa/games/<id>.
                    val path = if (game.folder.contains(Environment.getExternalStorageDirectory().absolutePath)) "${game.folder}/keymap.json" else "${Environment.getExternalStorageDirectory().absolutePath}/AlriRa/games/${game.id}/keymap.json"
                    val keymapFile = File(path)

                    // The path always has a parent, so mkdirs creates it before the write.
                    if (!keymapFile.parentFile!!.exists()) {
                        keymapFile.parentFile!!.mkdirs()
                    }

                    // Each mapping becomes an object with button, keycode and device keys, in list
                    // order.
                    val keymap = JSONArray()

                    for (mapping in keyMapping.mappings) {
                        val item = JSONObject()
                        item.put("button", mapping.button)
                        item.put("keycode", mapping.keycode)
                        item.put("device", mapping.device)
                        keymap.put(item)
                    }

                    // Only the file write runs on IO; an exception inside it is not caught by this
                    // try.
                    CoroutineScope(Dispatchers.IO).launch {
                        keymapFile.saveKeyMapping(keymap)
                    }
                } catch (e: Exception) {
                    Log.d("KeyMappingDialog", Log.getStackTraceString(e))
                }
            }
            1 -> {
                val exporter = target as DocumentExporter?
                if (exporter != null) {
                    Log.d("JoiFile", "openFolder")
                    // The tree picker's result comes back to the resolver under this same request
                    // code.
                    exporter.resolver.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 61469)
                }
            }
            2 -> {
                val options = target as GameOptions
                val settings = AlriRa.settings

                // Each choice is written into the settings section named by its parent; a choice
                // with any other parent is dropped.
                for (choice in options.choices.values) {
                    when (choice.parent) {
                        "app" -> {
                            settings.app[choice.name] = GameOptions.toPrimitiveData(choice)
                        }
                        "essentials" -> {
                            settings.essentials[choice.name] = GameOptions.toPrimitiveData(choice)
                        }
                        "html" -> {
                            settings.html[choice.name] = GameOptions.toPrimitiveData(choice)
                        }
                        "ruffle" -> {
                            settings.ruffle[choice.name] = GameOptions.toPrimitiveData(choice)
                        }
                        "renpy" -> {
                            settings.renpy[choice.name] = GameOptions.toPrimitiveData(choice)
                        }
                        "rpg" -> {
                            settings.rpg[choice.name] = GameOptions.toPrimitiveData(choice)
                        }
                        "gamepad" -> {
                            settings.gamepad[choice.name] = GameOptions.toPrimitiveData(choice)
                        }
                        "others" -> {
                            settings.others[choice.name] = GameOptions.toPrimitiveData(choice)
                        }
                    }
                }

                Log.d("Options", settings.toString())

                // Settings are saved for this game only after every choice is copied.
                SettingsFactory.save(settings, options.game)
            }
            else -> {
                // Otherwise target must be the dialog to dismiss.
                val dialog = target as MaterialDialog
                dialog.dismiss()
            }
        }
    }
}
