package struct

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The record layouts EnigmaVB reads from an Enigma Virtual Box container. */
class StructUnpackerTest {
    private fun chars(vararg bytes: Int) = CharArray(bytes.size) { bytes[it].toByte().toInt().toChar() }

    @Test
    fun containerHeader() {
        // "<I8sI": size, 8 reserved bytes, object count; bytes above 0x7f arrive sign-extended
        val header = StructUnpacker.unpack("<I8sI", chars(0x10, 0x27, 0, 0x80, 1, 2, 3, 4, 5, 6, 7, 8, 3, 0, 0, 0))
        assertEquals(0x80002710L, header[0])
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), header[1] as ByteArray)
        assertEquals(3L, header[2])
    }

    @Test
    fun entryHeader() {
        // "<Hc2s3sB": object count, one byte, a 2-byte name, 3 bytes, the entry type
        val entry = StructUnpacker.unpack("<Hc2s3sB", chars(2, 1, 0, 'A'.code, 0, 0, 0, 0, 3))
        assertEquals(258, entry[0])
        assertArrayEquals(byteArrayOf('A'.code.toByte(), 0), entry[2] as ByteArray)
        assertEquals(3, entry[4])
        assertEquals(5, entry.size)
    }

    @Test
    fun fileDetailsWithEightByteFields() {
        val bytes = IntArray(53)
        bytes[2] = 0xff; bytes[3] = 0xff // original size 65535 after the 2-byte field
        bytes[10] = 1                    // the first Q field
        bytes[49] = 0x2a                 // stored size, the last I field
        val details = StructUnpacker.unpack("<2sI4sQQQ15sI", chars(*bytes))
        assertEquals(8, details.size)
        assertEquals(65535L, details[1])
        assertEquals(1L, details[3])
        assertEquals(42L, details[7])
    }
}
