/*
 * Fetches a URL's whole body on the IO dispatcher and decodes it as UTF-8, suspending the caller
 * until it is done.
 */
package cyou.alrira.alrira.utilities

import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stringFromUrlAsync(url: String): String {
    return withContext(Dispatchers.IO) {
        val bytes = URL(url).readBytes()
        String(bytes, Charsets.UTF_8)
    }
}
