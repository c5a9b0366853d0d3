/*
 * Percent-encodes and decodes URL text between pos and limit. Both functions scan first and return
 * the plain substring when nothing needs to change. Only at the first affected character do they
 * allocate a Buffer, copy the untouched prefix and rewrite the rest. isPercentEncoded supplies the
 * strict test for existing '%' escapes, and HEX_DIGITS supplies the digits for new ones.
 */
package app.encoding

import io.Buffer
import v2.HexUtils

object UrlCodec {
	/** Returns true if `encoded` holds a '%' followed by two hexadecimal digits at `pos`. */
	fun isPercentEncoded(pos: Int, limit: Int, encoded: String): Boolean {
		return ((pos + 2) < limit && encoded[pos] == '%') && HexUtils.decodeHexDigit(encoded[pos + 1]) != -1 && HexUtils.decodeHexDigit(encoded[pos + 2]) != -1
	}
	
	fun encode(
		input: String, pos: Int = 0, limit: Int = input.length, encodeSet: String, alreadyEncoded: Boolean = false,
		strict: Boolean = false,
		plusIsSpace: Boolean = false, asQueryComponent: Boolean = false
	): String {
		var codePoint: Int
		var i = pos
		while (i < limit) {
			codePoint = input.codePointAt(i)
			// The inner loop's literal-output branch is the inverse of this test, so the two must
			// be kept in step.
			if (codePoint < 0x20 ||
				codePoint == 0x7F ||
				codePoint >= 0x80 && !asQueryComponent ||
				encodeSet.contains(codePoint.toChar()) ||
				codePoint == '%'.code && (!alreadyEncoded || (strict && !isPercentEncoded(i, limit, input))) ||
				codePoint == '+'.code && plusIsSpace
			) {
				val out = Buffer()
				out.writeUtf8Range(pos, i, input)
				var utf8Buffer: Buffer? = null // Lazy allocation.
				var c: Int
				while (i < limit) {
					c = input.codePointAt(i)
					// Tabs and line breaks are dropped from already encoded input.
					if (!alreadyEncoded || c != '\t'.code && c != '\n'.code && c != 0x0C && c != '\r'.code) {
						// The form encode set writes spaces as '+'.
						if (c == ' '.code && encodeSet === " !\"#\$&'()+,/:;<=>?@[\\]^`{|}~") {
							out.writeUtf8("+")
						} else if (c == '+'.code && plusIsSpace) {
							// Escaping '+' as %2B keeps it from being read back as a space.
							out.writeUtf8(if (alreadyEncoded) "+" else "%2B")
						} else if (c >= 0x20 && c != 0x7F && (c < 0x80 || asQueryComponent) &&
							!encodeSet.contains(c.toChar()) &&
							(c != '%'.code || alreadyEncoded && (!strict || isPercentEncoded(i, limit, input)))
						) {
							out.writeUtf8CodePoint(c)
						} else {
							if (utf8Buffer == null) utf8Buffer = Buffer()
							utf8Buffer.writeUtf8CodePoint(c)
							while (!utf8Buffer.exhausted()) {
								// The signed byte works with the shift and mask; 'é' gives bytes
								// C3 A9, so 0xC3 (-61) shr 4 and 0xf is 12 ('C') and the output is
								// "%C3%A9".
								val b = utf8Buffer.readByte().toInt()
								out.writeByte('%'.code)
								out.writeByte(HEX_DIGITS[b shr 4 and 0xf].code)
								out.writeByte(HEX_DIGITS[b and 0xf].code)
							}
						}
					}
					// Stepping by charCount makes a surrogate pair count as one code point.
					i += Character.charCount(c)
				}
				return out.readUtf8()
			}
			i += Character.charCount(codePoint)
		}
		return input.substring(pos, limit)
	}
	
	fun decode(input: String, pos: Int = 0, limit: Int = input.length, plusIsSpace: Boolean = false): String {
		var charPos: Int
		var i = pos
		while (i < limit) {
			val c = input[i]
			if (c == '%' || (c == '+' && plusIsSpace)) {
				val out = Buffer()
				out.writeUtf8Range(pos, i, input)
				charPos = i
				while (charPos < limit) {
					val codePoint = input.codePointAt(charPos)
					// A bad or truncated escape such as "%G1", or a '%' too close to limit, is
					// copied literally.
					if (codePoint == '%'.code && charPos + 2 < limit) {
						val d1 = HexUtils.decodeHexDigit(input[charPos + 1])
						val d2 = HexUtils.decodeHexDigit(input[charPos + 2])
						if (d1 != -1 && d2 != -1) {
							// The output collects raw bytes, so readUtf8 joins multi-byte escapes
							// such as "%C3%A9" back into one character.
							out.writeByte((d1 shl 4) + d2)
							charPos += 2
							// These two steps skip the '%' and both hex digits, three chars in
							// all.
							charPos += Character.charCount(codePoint)
							continue
						}
					} else if (codePoint == '+'.code && plusIsSpace) {
						out.writeByte(' '.code)
						charPos++
						continue
					}
					out.writeUtf8CodePoint(codePoint)
					charPos += Character.charCount(codePoint)
				}
				return out.readUtf8()
			}
			i++
		}
		// Nothing to decode, so the string is returned as it is.
		return input.substring(pos, limit)
	}
	
	/**
	 * The digits are uppercase, so new escapes are written like "%2B".
	 */
	val HEX_DIGITS = "0123456789ABCDEF".toCharArray()
}
