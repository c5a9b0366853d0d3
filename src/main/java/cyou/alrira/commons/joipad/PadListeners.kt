package cyou.alrira.commons.joipad

/** What a player does when the pad's close button is tapped. */
fun interface OnCloseListener {
    fun onClose()
}

/** Told the pad's new sound state when its sound button is tapped: false mutes the game. */
fun interface OnVolumeToggleListener {
    fun onVolumeToggle(active: Boolean)
}

/** Receives each key code the pad presses, for the game. */
interface KeyDownListener {
    fun onKeyDown(keyCode: Int)
}

/** Receives each key code the pad releases, for the game. */
interface KeyUpListener {
    fun onKeyUp(keyCode: Int)
}
