/*
 * Runs on the UI thread to prepare a web view, choosing its job by kind.
 * HtmlWebViewClient.onPageStarted posts kind 0 with the page's WebView. That job reads JavaScript
 * files from the app's assets and evaluates them in the given web view. Then, for game types
 * containing 'rpgm' or 'construct', it starts injectNWJSAPI on a background coroutine. Any other
 * kind loads an HTML string into a TyranoActivity's web view.
 */
package cyou.alrira.alrira.html

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Injects the JavaScript shims into an [HTMLActivity]'s web view, or loads an
 * HTML page into a [TyranoActivity]'s web view.
 */
class HtmlScriptRunnable(
    @JvmField val activity: Activity,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val activity = activity as HTMLActivity
                // The web view may be null. Each ?. call then skips both the evaluation and the
                // reading of its script, because Kotlin does not evaluate the arguments of a ?.
                // call on null.
                val webView = extra as WebView?
                if (activity.useLocalSaves) {

                    // When external modules are allowed, the node wrapper pair is injected,
                    // node.js before globals.js. A failure while opening or reading either asset
                    // stops the rest of the pair and is only logged.
                    if (activity.allowExternalModules) {
                        try {
                            val nodeJS =
                                activity.resources.assets.open("html/node_wrapper/node.js")
                            val globalsJS =
                                activity.resources.assets.open("html/node_wrapper/globals.js")

                            // use closes the reader after readText, and that also closes the asset
                            // stream it wraps.
                            webView?.evaluateJavascript(
                                (
                                    BufferedReader(
                                        InputStreamReader(
                                            nodeJS,
                                            Charsets.UTF_8
                                        )
                                    )
                                ).use { it.readText() }, null
                            )
                            webView?.evaluateJavascript(
                                (
                                    BufferedReader(
                                        InputStreamReader(
                                            globalsJS,
                                            Charsets.UTF_8
                                        )
                                    )
                                ).use { it.readText() }, null
                            )

                        } catch (e: Exception) {
                            Log.e("HTMLActivity", "Failed to inject node wrapper scripts", e)
                        }
                    } else {
                        // Otherwise three scripts are injected in a fixed order: nwjsapi.js,
                        // globals.js, then webgl.js. This branch has no try/catch, so a missing
                        // asset throws out of run.
                        webView?.evaluateJavascript(
                            (
                                BufferedReader(
                                    InputStreamReader(
                                        activity.assets.open("html/nwjsapi.js"),
                                        Charsets.UTF_8
                                    )
                                )
                            ).use { it.readText() }, null
                        )

                        webView?.evaluateJavascript(
                            (
                                BufferedReader(
                                    InputStreamReader(
                                        activity.assets.open("html/globals.js"),
                                        Charsets.UTF_8
                                    )
                                )
                            ).use { it.readText() }, null
                        )

                        webView?.evaluateJavascript(
                            (
                                BufferedReader(
                                    InputStreamReader(
                                        activity.assets.open("html/webgl.js"),
                                        Charsets.UTF_8
                                    )
                                )
                            ).use { it.readText() }, null
                        )
                    }
                }

                // This check runs whether or not local saves are enabled. The launch on
                // Dispatchers.Default returns at once, so run does not wait for the injection to
                // finish.
                if (activity.gameType.contains("rpgm") or activity.gameType.contains("construct")) {
                    CoroutineScope(Dispatchers.Default).launch { activity.injectNWJSAPI() }
                }
            }

            else -> {
                val target = activity as TyranoActivity
                val indexFile = extra as String
                target.webview.loadDataWithBaseURL(
                    "http://127.0.0.1:4263/",
                    indexFile,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }
}
