package cyou.alrira.alrira.html

import android.view.KeyEvent
import cyou.alrira.commons.joipad.JoipadActivity

/**
 * Both key-up and key-down are forwarded, so the page sees a complete press.
 */
class JoipadKeyForwarder(private val activity: TyranoActivity): JoipadActivity.JoipadKeyUpListener,
    JoipadActivity.JoipadKeyDownListener {

    override fun keyUp(keyCode: Int) {
        // The synthetic event carries only the action and key code.
        activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    override fun keyDown(keyCode: Int) {
        activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }
}
