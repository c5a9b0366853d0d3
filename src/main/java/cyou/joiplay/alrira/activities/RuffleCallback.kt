package cyou.joiplay.alrira.activities

import android.view.KeyEvent
import cyou.alrira.commons.joipad.KeyDownListener
import cyou.alrira.commons.joipad.KeyUpListener

/** The Flash player's pad keys: each key the pad presses or releases goes to the page's WebView. */
class RuffleCallback(private val activity: RuffleActivity) : KeyDownListener, KeyUpListener {
    override fun onKeyDown(keyCode: Int) {
        activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }

    override fun onKeyUp(keyCode: Int) {
        activity.webview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
}
