package cyou.alrira.alrira.html

import android.app.Activity
import android.webkit.WebView
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.q_2
import kotlinx.coroutines.H_2
import kotlinx.coroutines.z_2
import streams.ReaderToString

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
                val webView = extra as WebView?
                if (activity.useLocalSaves) {

                    if (activity.allowExternalModules) {
                        try {
                            val nodeJS =
                                activity.resources.assets.open("html/node_wrapper/node.js")
                            val globalsJS =
                                activity.resources.assets.open("html/node_wrapper/globals.js")

                            webView?.evaluateJavascript(
                                ReaderToString.readToString(
                                    BufferedReader(
                                        InputStreamReader(
                                            nodeJS,
                                            Charsets.UTF_8
                                        )
                                    )
                                ), null
                            )
                            webView?.evaluateJavascript(
                                ReaderToString.readToString(
                                    BufferedReader(
                                        InputStreamReader(
                                            globalsJS,
                                            Charsets.UTF_8
                                        )
                                    )
                                ), null
                            )

                        } catch (_: Exception) {
                        }
                    } else {
                        webView?.evaluateJavascript(
                            ReaderToString.readToString(
                                BufferedReader(
                                    InputStreamReader(
                                        activity.assets.open("html/nwjsapi.js"),
                                        Charsets.UTF_8
                                    )
                                )
                            ), null
                        )

                        webView?.evaluateJavascript(
                            ReaderToString.readToString(
                                BufferedReader(
                                    InputStreamReader(
                                        activity.assets.open("html/globals.js"),
                                        Charsets.UTF_8
                                    )
                                )
                            ), null
                        )

                        webView?.evaluateJavascript(
                            ReaderToString.readToString(
                                BufferedReader(
                                    InputStreamReader(
                                        activity.assets.open("html/webgl.js"),
                                        Charsets.UTF_8
                                    )
                                )
                            ), null
                        )
                    }
                }

                if (q_2.Q(activity.gameType, "rpgm") or q_2.Q(activity.gameType, "construct")) {
                    z_2.r(z_2.a(H_2.a), null, null, `HTMLActivity$injectNWJSAPI$2`(activity, null), 3)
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
