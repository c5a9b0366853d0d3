/*
 * Relays gamepad key callbacks to the player's web view as synthesized KeyEvents, ACTION_DOWN or
 * ACTION_UP with the same key code.
 */
package cyou.alrira.alrira.html

import android.view.KeyEvent
import cyou.alrira.commons.joipad.KeyDownListener
import cyou.alrira.commons.joipad.KeyUpListener

class JoipadKeyForwarder(private val activity: TyranoActivity): KeyUpListener,
    KeyDownListener {

    override fun onKeyUp(keyCode: Int) {
        activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    override fun onKeyDown(keyCode: Int) {
        activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }
}
