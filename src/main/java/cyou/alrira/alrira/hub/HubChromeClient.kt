/*
 * Sends WebView console output to logcat under the HubActivity tag, with the message, source and
 * line number, then keeps the default handling.
 */
package cyou.alrira.alrira.hub

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class HubChromeClient : WebChromeClient() {
    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        Log.d(
            "HubActivity",
            msg.message() + " from " + msg.sourceId() + " line " + msg.lineNumber()
        )
        return super.onConsoleMessage(msg)
    }
}
