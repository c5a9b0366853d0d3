package struct

/**
 * Reads binary records by a format string in the manner of Python's struct.unpack, for EnigmaVB.
 * '<' little-endian (the default), '>' big-endian; 'B' and 'H' give an Int, 'I' and 'Q' a Long, 'c'
 * a Char, and "Ns" a ByteArray of N bytes. A count before any other code repeats it. Each Char of
 * data carries one byte in its low eight bits.
 */
object StructUnpacker {
    fun unpack(format: String, data: CharArray): Array<Any> {
        val values = ArrayList<Any>()
        var littleEndian = true
        var pos = 0
        var i = 0
        while (i < format.length) {
            var c = format[i++]
            if (c == '<') { littleEndian = true; continue }
            if (c == '>' || c == '!') { littleEndian = false; continue }
            var count = 1
            if (c.isDigit()) {
                val start = i - 1
                while (format[i].isDigit()) i++
                count = format.substring(start, i).toInt()
                c = format[i++]
            }
            if (c == 's') {
                values.add(ByteArray(count) { data[pos + it].code.toByte() })
                pos += count
                continue
            }
            repeat(count) {
                val size = when (c) {
                    'B', 'c' -> 1
                    'H' -> 2
                    'I' -> 4
                    'Q' -> 8
                    else -> throw IllegalArgumentException("Unknown format character $c")
                }
                var value = 0L
                for (b in 0 until size) {
                    val byte = (data[pos + b].code and 0xFF).toLong()
                    value = if (littleEndian) value or (byte shl (8 * b)) else (value shl 8) or byte
                }
                pos += size
                values.add(
                    when (c) {
                        'c' -> value.toInt().toChar()
                        'B', 'H' -> value.toInt()
                        else -> value
                    }
                )
            }
        }
        return values.toTypedArray()
    }
}
