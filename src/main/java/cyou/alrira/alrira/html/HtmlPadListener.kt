/*
 * Connects pad close and volume-toggle events to an activity. The kind field decides the cast in
 * onClose, while onVolumeToggle always treats the activity as an HTMLActivity.
 */
package cyou.alrira.alrira.html

import android.app.Activity
import cyou.alrira.commons.joipad.OnCloseListener
import cyou.alrira.commons.joipad.OnVolumeToggleListener

/**
 * A pad listener that finishes an activity on close and, for an [HTMLActivity],
 * mutes or unmutes the game's master and video volume.
 */
class HtmlPadListener(@JvmField val activity: Activity, @JvmField val kind: Int) : OnCloseListener, OnVolumeToggleListener {

    /**
     * Kind 0 expects an HTMLActivity and any other kind a TyranoActivity; in both cases the
     * activity is finished.
     */
    override fun onClose() {
        when (kind) {
            0 -> (activity as HTMLActivity).finish()
            else -> (activity as TyranoActivity).finish()
        }
    }

    override fun onVolumeToggle(active: Boolean) {
        val self = activity as HTMLActivity
        // Only 'rpgmmv' and 'rpgmmz' games respond, and the two scripts differ only in their video
        // volume call. The try/catch in each script stops a missing engine object from raising a
        // page error.
        if (self.gameType == "rpgmmv") {
            if (active) {
                self.webview.evaluateJavascript("try { WebAudio.setMasterVolume(1.0); Graphics.setVideoVolume(1.0); } catch(e) { }", null)
            } else {
                self.webview.evaluateJavascript("try { WebAudio.setMasterVolume(0.0); Graphics.setVideoVolume(0.0); } catch(e) { }", null)
            }
        } else if (self.gameType == "rpgmmz") {
            if (active) {
                self.webview.evaluateJavascript("try { WebAudio.setMasterVolume(1.0); Video.setVolume(1.0); } catch(e) { }", null)
            } else {
                self.webview.evaluateJavascript("try { WebAudio.setMasterVolume(0.0); Video.setVolume(0.0); } catch(e) { }", null)
            }
        }
    }
}
