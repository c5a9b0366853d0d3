package keybindings

/** A controller button and the key code it sends, for the device that has the button. */
data class KeyBinding(val button: Int, val keycode: Int, val device: String)
