/*
 * Tests JoiDec's archive calls on a zip4j archive encrypted with "secret", built in a
 * TemporaryFolder, after init() has run before each test. The first test covers password
 * detection, listing, the size count and extraction with the prefix removed. The second checks
 * what a wrong password returns. A last test covers the text encoding guess on Japanese text in
 * two encodings.
 */
package cyou.alrira.alrira.joidec

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.Charset

/** JoiDec over the native libjoidec stand-in (stubs/native/joidec.c). */
@RunWith(RobolectricTestRunner::class)
class JoiDecTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val index = "<html>game</html>".toByteArray()
    /**
     * The executable is 3000 bytes of a repeating pattern, byte i being i*7 cut to a byte, so a
     * shifted or truncated write shows up in the byte compare.
     */
    private val exe = ByteArray(3000) { (it * 7).toByte() }

    @Before
    fun load() {
        JoiDec.init()
    }

    /** A zip4j zip, encrypted with "secret", holding MyGame/Game.exe and MyGame/www/index.html. */
    private fun passwordZip(): File {
        val zip = File(tmp.root, "game.zip")
        val zipFile = ZipFile(zip, "secret".toCharArray())
        for ((name, bytes) in listOf("MyGame/Game.exe" to exe, "MyGame/www/index.html" to index)) {
            // Each entry is written to a temporary file first because addFile takes a File.
            val source = tmp.newFile().apply { writeBytes(bytes) }
            val params = ZipParameters().apply {
                isEncryptFiles = true
                encryptionMethod = EncryptionMethod.ZIP_STANDARD
                fileNameInZip = name
            }
            zipFile.addFile(source, params)
        }
        zipFile.close()
        return zip
    }

    @Test
    fun passwordZipIsListedSizedAndExtractedWithoutItsPrefix() {
        val zip = passwordZip().absolutePath
        assertTrue(JoiDec.hasPassword(zip))
        assertEquals(listOf("MyGame/Game.exe", "MyGame/www/index.html"), JoiDec.listFiles(zip, "secret").sorted())
        // The required size is the sum of the entries' plain sizes: 3000 + 17 bytes of index.html
        // = 3017.
        assertEquals((exe.size + index.size).toLong(), JoiDec.getRequiredSize(zip, "secret"))

        val out = tmp.newFolder("out")
        val reported = ArrayList<Int>()
        val listener = object : JoiDec.ProgressListener {
            override fun onProgress(progress: Int) {
                reported.add(progress)
            }
        }
        // The arguments are the archive, the output folder, tmp's root with a trailing slash, the
        // password, the prefix "MyGame/" and the listener; each entry's name loses the prefix, so
        // MyGame/Game.exe lands at out/Game.exe.
        val result = JoiDec.extract(zip, out.absolutePath, tmp.root.absolutePath + "/", "secret", "MyGame/", listener)

        assertEquals(JoiDec.Result.Success, result)
        // The last progress value reported must be 100.
        assertEquals(100, reported.last())
        assertArrayEquals(exe, File(out, "Game.exe").readBytes())
        assertArrayEquals(index, File(out, "www/index.html").readBytes())
        // Nothing is written under a MyGame folder, because the prefix was removed from the path
        // of every entry.
        assertFalse(File(out, "MyGame").exists())
    }

    @Test
    fun wrongPasswordIsAnEntryReadError() {
        val zip = passwordZip().absolutePath
        val ignore = object : JoiDec.ProgressListener {
            override fun onProgress(progress: Int) {}
        }
        // With an empty prefix and the wrong password, the failure comes back as EntryReadError,
        // not as an exception.
        val result = JoiDec.extract(zip, tmp.newFolder("out").absolutePath, tmp.root.absolutePath + "/", "wrong", "", ignore)
        assertEquals(JoiDec.Result.EntryReadError, result)
    }

    @Test
    fun detectsShiftJisAndUtf8Text() {
        // The sentence is repeated 20 times to give the detector a longer sample.
        val text = "これは日本語のテキストです。ゲームのシナリオを書きます。".repeat(20)
        assertEquals("SHIFT_JIS", JoiDec.getEncoding(ByteArrayInputStream(text.toByteArray(Charset.forName("Shift_JIS")))))
        // The answers are upper-case names, "SHIFT_JIS" and "UTF-8", even though the Charset is
        // looked up as "Shift_JIS".
        assertEquals("UTF-8", JoiDec.getEncoding(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))))
    }
}
