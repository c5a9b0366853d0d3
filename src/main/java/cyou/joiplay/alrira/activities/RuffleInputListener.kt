package cyou.joiplay.alrira.activities

import cyou.alrira.commons.joipad.OnCloseListener
import cyou.alrira.commons.joipad.OnVolumeToggleListener

/** The Flash player's pad buttons: close ends the player; sound mutes or unmutes the page's Ruffle player. */
class RuffleInputListener(private val activity: RuffleActivity) : OnCloseListener, OnVolumeToggleListener {
    override fun onClose() {
        activity.finish()
    }

    override fun onVolumeToggle(active: Boolean) {
        val volume = if (active) "1.0" else "0.0"
        activity.webview.evaluateJavascript("try { document.querySelector('ruffle-player').ruffle().volume = $volume; } catch(e) { }", null)
    }
}
