package cyou.alrira.alrira

import java.net.ServerSocket

private val proxyKeys = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")

/**
 * Sends every http and https connection (URL and OkHttp alike) to a proxy at a closed port of this
 * machine, so it fails at once and no outside host is asked, not even for its address. Returns what
 * puts the earlier settings back.
 */
fun offline(): () -> Unit {
    val saved = proxyKeys.associateWith { System.getProperty(it) }
    val port = ServerSocket(0).use { it.localPort }
    for (scheme in listOf("http", "https")) {
        System.setProperty("$scheme.proxyHost", "127.0.0.1")
        System.setProperty("$scheme.proxyPort", port.toString())
    }
    return {
        saved.forEach { (key, value) ->
            if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        }
    }
}
