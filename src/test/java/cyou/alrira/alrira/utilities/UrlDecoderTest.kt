/*
 * Pins down percent decoding: lone or malformed percents are kept as text, while a percent that
 * ends a run of escapes is an error.
 */
package cyou.alrira.alrira.utilities

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UrlDecoderTest {
    @Test
    fun decodesEscapesAndKeepsAPercentThatStartsNone() {
        // %C3%A9 is the UTF-8 pair for é, and %20 is a space.
        assertEquals("img/caf\u00e9 1.png", UrlDecoder.decode("img/caf%C3%A9%201.png"))
        assertEquals("100%", UrlDecoder.decode("100%"))
        assertEquals("a%4", UrlDecoder.decode("a%4"))
        assertEquals("%zz", UrlDecoder.decode("%zz"))
    }

    @Test
    fun aPercentEndingARunOfEscapesIsAnIncompleteEscape() {
        assertThrows(IllegalArgumentException::class.java) { UrlDecoder.decode("%41%") }
    }

    /**
     * The timeout fails the test if a bad escape after a run makes decoding hang instead of
     * ending.
     */
    @Test(timeout = 5000)
    fun aRunOfEscapesCutShortByABadOneKeepsWhatItDecodedAndEnds() {
        assertEquals("A%-1", UrlDecoder.decode("%41%-1"))
        assertEquals("x yA%zz", UrlDecoder.decode("x%20y%41%zz"))
    }
}
