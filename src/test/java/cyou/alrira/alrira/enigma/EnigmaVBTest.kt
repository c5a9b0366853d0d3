package cyou.alrira.alrira.enigma

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An Enigma Virtual Box container laid out the way EnigmaVB reads it. */
@RunWith(RobolectricTestRunner::class)
class EnigmaVBTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun le(size: Int, fill: ByteBuffer.() -> Unit) =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /** Entry header: object count (H), a byte (c), a byte that is skipped, the UTF-16LE name, 00 00, type. */
    private fun entry(name: String, type: Int, children: Int, storedSize: Int) = ByteArrayOutputStream().apply {
        write(le(2) { putShort(children.toShort()) }); write(0); write(0)
        write(name.toByteArray(Charsets.UTF_16LE)); write(0); write(0); write(type)
        if (type == 2) {
            write(le(53) { putInt(2, storedSize); putInt(49, storedSize) }); write(ByteArray(12))
        } else {
            write(ByteArray(37))
        }
    }.toByteArray()

    @Test
    fun extractsTheFilesOfAnEnigmaVirtualBox() {
        val a = "first file".toByteArray()
        val b = ByteArray(300) { it.toByte() }
        val data = entry("%DEFAULT FOLDER%", 3, 2, 0) + entry("a.txt", 2, 0, a.size) + entry("b.bin", 2, 0, b.size)
        val exe = File(tmp.root, "game.exe")
        exe.writeBytes("MZ".toByteArray() + ByteArray(100) + "EVB".toByteArray() + ByteArray(61) +
            le(16) { putInt(0, data.size + 27); putInt(12, 3) } + ByteArray(11) + data + ByteArray(4) + a + b)

        val out = tmp.newFolder("out")
        assertTrue(EnigmaVB(exe.path).extract(out.path))
        assertEquals("first file", File(out, "a.txt").readText())
        assertTrue(b.contentEquals(File(out, "b.bin").readBytes()))
    }

    @Test
    fun aFileWithoutTheContainerIsNotExtracted() {
        val exe = File(tmp.root, "plain.exe").apply { writeBytes(ByteArray(1000)) }
        assertFalse(EnigmaVB(exe.path).extract(tmp.newFolder().path))
        assertFalse(EnigmaVB(File(tmp.root, "missing.exe").path).extract(tmp.root.path))
    }
}
