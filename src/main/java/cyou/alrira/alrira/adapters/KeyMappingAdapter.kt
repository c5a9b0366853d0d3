/*
 * Builds the key bindings for one game and shows each as a row with the button, its mapped key and
 * the device name. The constructor first loads saved bindings from a keymap.json array of objects
 * with button, keycode and device. It then adds a default binding for each listed controller key
 * reported by an external input device whose name lacks "virt", if that button has no binding yet.
 * Finally it sorts the list by button. onBindViewHolder reads the public mappings list by index
 * and gives each row an ItemClickListener2 carrying the holder, the adapter and the binding.
 */
package cyou.alrira.alrira.adapters

import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import keybindings.KeyBinding
import org.json.JSONArray
import java.io.File

class KeyMappingAdapter(val game: Game) : RecyclerView.Adapter<CompanionViewHolder>() {
    val mappings = ArrayList<KeyBinding>()
    /**
     * These are the only controller keys checked on each device, so they are the only keys that
     * can get default bindings.
     */
    private val keyCodes = listOf(
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_CHANNEL_UP,
        KeyEvent.KEYCODE_CHANNEL_DOWN,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_BUTTON_C,
        KeyEvent.KEYCODE_BUTTON_X,
        KeyEvent.KEYCODE_BUTTON_Y,
        KeyEvent.KEYCODE_BUTTON_Z,
        KeyEvent.KEYCODE_BUTTON_R1,
        KeyEvent.KEYCODE_BUTTON_R2,
        KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_BUTTON_THUMBL,
        KeyEvent.KEYCODE_BUTTON_THUMBR,
    )

    init {
        Log.d("KeyMappingAdapter", "Loading keymap")

        // A read or parse failure, such as a missing button, keycode or device field, is only
        // logged. Bindings parsed before the failure stay in the list, and the device scan below
        // still runs.
        try {
            // If the game folder is under external storage, keymap.json sits beside the game;
            // otherwise it is read from AlriRa/games/<id> under external storage.
            val fileUrl = if(game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
                game.folder + "/keymap.json"
            } else {
                Environment.getExternalStorageDirectory().absolutePath + "/AlriRa/games/${game.id}/keymap.json"
            }

            val file = File(fileUrl)

            // With no file, the list starts empty and holds only the defaults added below.
            if (file.exists()) {
                val text = file.readText()

                val jsonArray = JSONArray(text)

                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)

                    val button = jsonObject.getInt("button")
                    val keycode = jsonObject.getInt("keycode")
                    val device = jsonObject.getString("device")

                    mappings.add(
                        KeyBinding(button = button, keycode = keycode, device = device)
                    )
                }

                mappings.forEach {
                    Log.d("KeyMappingAdapter", "${KeyEvent.keyCodeToString(it.button)} -> ${KeyEvent.keyCodeToString(it.keycode)}")
                }
            }
        } catch(e: Exception) {
            Log.d("KeyMappingDialog", Log.getStackTraceString(e))
        }

        for (deviceId in InputDevice.getDeviceIds()) {
            InputDevice.getDevice(deviceId)?.also { device ->
                val external = if(Build.VERSION.SDK_INT > 28) {
                    device.isExternal()
                } else {
                    // Below API 29 isExternal is reached by reflection. Any failure there counts
                    // the device as not external, so it gets no defaults.
                    try {
                        val isExternalMethod = InputDevice::class.java.getMethod("isExternal")
                        isExternalMethod.invoke(device) as Boolean
                    } catch(e: Exception) {
                        e.printStackTrace()
                        false
                    }
                }

                // The name check ignores case, so a device named "Virtual Pad" is skipped.
                if(external && !device.name.lowercase().contains("virt")) {
                    for(keyCode in keyCodes) {
                        // hasKeys returns one Boolean per queried code, so with a single code,
                        // first() is that key's answer.
                        val hasKeys = device.hasKeys(keyCode)

                        if(hasKeys.first()) {
                            // A saved binding for the button wins over the default. Because the
                            // search also sees defaults added earlier, only the first device
                            // reporting a button gets a default for it.
                            val match = mappings.firstOrNull { it.button == keyCode }

                            if(match == null) {
                                // keycode starts as the button itself, so keys not named below,
                                // such as BUTTON_B, map to themselves.
                                var keycode = keyCode

                                // Default mapping for keys without a saved binding
                                when(keyCode) {
                                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_CHANNEL_UP -> {
                                        keycode = KeyEvent.KEYCODE_ENTER
                                    }
                                    KeyEvent.KEYCODE_BUTTON_X -> {
                                        keycode = KeyEvent.KEYCODE_ESCAPE
                                    }
                                    KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                                        keycode = KeyEvent.KEYCODE_ESCAPE
                                    }
                                }

                                mappings.add(
                                    KeyBinding(keyCode, keycode, device.name)
                                )
                            }
                        }
                    }
                }
            }
        }

        // Code 15 falls into GameComparator's else branch, which orders bindings by ascending
        // button code.
        if (mappings.size > 1) mappings.sortWith(GameComparator(15))
    }

    override fun getItemCount() = mappings.size

    override fun onBindViewHolder(holder: CompanionViewHolder, position: Int) {
        val binding = mappings[position]

        val key = holder.itemView.findViewById<MaterialTextView>(R.id.key)
        val keyMapping = holder.itemView.findViewById<MaterialTextView>(R.id.keymapping)
        val device = holder.itemView.findViewById<MaterialTextView>(R.id.device)

        // keyCodeToString yields names such as KEYCODE_BUTTON_A, and removing the prefix shows
        // BUTTON_A.
        key.text = KeyEvent.keyCodeToString(binding.button).removePrefix("KEYCODE_")
        keyMapping.text = KeyEvent.keyCodeToString(binding.keycode).removePrefix("KEYCODE_")
        device.text = binding.device

        holder.itemView.setOnClickListener(ItemClickListener2(3, holder, this, binding))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.keymap_item, parent, false)
        return CompanionViewHolder(view)
    }
}
