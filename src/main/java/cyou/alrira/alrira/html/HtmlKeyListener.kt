package cyou.alrira.alrira.html

import android.view.KeyEvent
import cyou.alrira.commons.joipad.KeyDownListener
import cyou.alrira.commons.joipad.KeyUpListener

/**
 * Relays pad key press/release events into the game WebView as synthesized
 * [KeyEvent]s so the engine receives them as ordinary input.
 */
class HtmlKeyListener(@JvmField val activity: HTMLActivity) : KeyUpListener, KeyDownListener {

    override fun onKeyUp(keyCode: Int) {
        activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    override fun onKeyDown(keyCode: Int) {
        activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }
}
