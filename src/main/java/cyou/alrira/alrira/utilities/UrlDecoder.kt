/*
 * Decodes percent-escapes, reading each run of consecutive %XX escapes as UTF-8 bytes so
 * multi-byte characters come out whole: "%C3%A9" gives "é". A '%' not followed by two hex digits
 * is copied as is, and '+' is left unchanged. If nothing was decoded, the input instance itself is
 * returned.
 */
package cyou.alrira.alrira.utilities

import java.nio.charset.Charset

object UrlDecoder {

    var charset: Charset = Charset.defaultCharset();

    fun decode(s: String): String {
        val str = s
        val n = str.length
        val sbuf = StringBuffer(if (n > 500) n / 2 else n)
        var countRequired = 0
        var needToChange = false
        var i = 0
        var bytes: ByteArray? = null
        while (i < n) {
            var c = str[i]
            if (c == '%' && !(i + 2 < n && str[i + 1].toString().matches(Regex("^[0-9a-fA-F]+\$")) && Regex("^[0-9a-fA-F]+$").matches(
                    str[i + 2].toString()
                ))
            ) {
                sbuf.append(c)
                i++
                continue
            }
            if (c == '%') {
                try {
                    if (bytes == null) {
                        // Each escape takes three characters, so (n - i) / 3 bytes at the first
                        // escape fits this run and every later run.
                        bytes = ByteArray((n - i) / 3)
                    }
                    countRequired = 0
                    while ((i + 2 < n) && (c == '%')) {
                        val v = Integer.parseInt(str.substring(i + 1, i + 3), 16)
                        // parseInt accepts a sign, so a negative value from a later escape in the
                        // run is sent down the NumberFormatException path.
                        if (v < 0) throw NumberFormatException()
                        bytes[countRequired++] = v.toByte()
                        i += 3
                        if (i < n) {
                            c = str[i]
                        }
                    }
                    // A run ending in a '%' with fewer than two characters after it, as in "%41%",
                    // throws IllegalArgumentException, which is not caught here.
                    if ((i < n) && (c == '%'))
                        throw IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern")
                    sbuf.append(
                        String(
                            bytes, 0, countRequired, Charset.forName("UTF-8")
                        )
                    )
                    needToChange = true
                } catch (e: NumberFormatException) {
                    if (countRequired > 0) {
                        sbuf.append(String(bytes!!, 0, countRequired, Charset.forName("UTF-8")))
                        needToChange = true
                    }
                    // the failing escape is examined again as a plain character
                }
                continue
            }
            sbuf.append(c)
            i++
        }
        return if (needToChange) sbuf.toString() else s
    }
}
