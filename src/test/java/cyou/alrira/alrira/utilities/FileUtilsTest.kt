/*
 * Tests the FileUtils helpers for game folders. detectGameType is run over small folder layouts,
 * findGameIcon over a pictures folder, and RGSSA extraction over archives written in this file.
 * game() builds a folder in a TemporaryFolder from relative paths. rgssadV1 and rgssadV3 write
 * archives whose index fields are xor'ed with a key. extract() runs extractRGSSAWithProgress on a
 * bare activity and waits for its dialog to close.
 */
package cyou.alrira.alrira.utilities

import cyou.alrira.alrira.idleUntil
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** A game folder holding the given files; returns its executable. */
    private fun game(exe: String, vararg files: String): File {
        val dir = tmp.newFolder()
        for (f in listOf(*files, exe)) {
            val file = File(dir, f)
            file.parentFile!!.mkdirs()
            if (f.endsWith("/")) file.mkdirs() else file.writeText("x")
        }
        return File(dir, exe)
    }

    /**
     * Builds the folder and returns the type detected from the folder and its executable.
     */
    private fun type(exe: String, vararg files: String): String {
        val executable = game(exe, *files)
        return FileUtils.detectGameType(executable.parentFile!!, executable)
    }

    @Test
    fun detectGameTypeKnowsTheEngineLayouts() {
        // The executable's name alone does not decide the type: Game.exe gives eight different
        // types below, each chosen by the files beside it.
        assertEquals("rpgmmz", type("index.html", "js/rmmz_core.js"))
        assertEquals("rpgmmv", type("Game.exe", "www/js/rpg_core.js"))
        assertEquals("rpgmvxace", type("Game.exe", "Game.rgss3a"))
        assertEquals("rpgmvx", type("Game.exe", "Data/System.rvdata"))
        assertEquals("rpgmvx", type("Quest.exe", "Quest.rgss2a"))
        // Data/System.rxdata together with x64-msvcrt-ruby310.dll gives mkxp-z.
        assertEquals("mkxp-z", type("Game.exe", "Data/System.rxdata", "x64-msvcrt-ruby310.dll"))
        assertEquals("rpgmxp", type("Game.exe", "Game.rgssad"))
        assertEquals("tyrano", type("index.html", "tyrano/"))
        assertEquals("kirikiri2", type("game.exe", "data.xp3"))
        assertEquals("flash", type("movie.swf"))
        assertEquals("renpy", type("Game.exe", "renpy/", "game/"))
        assertEquals("unity", type("Game.exe", "UnityPlayer.dll"))
        assertEquals("godot", type("Game.exe", "Game.pck"))
        assertEquals("electron", type("Game.exe", "resources/app.asar"))
        assertEquals("html", type("Game.exe", "www/"))
        // A folder with no known marker gives the empty string, not null.
        assertEquals("", type("readme.txt"))
    }

    @Test
    fun anHtmlExecutableIsTwineOnlyWithItsMarker() {
        val story = game("story.html")
        // Only the tw-storydata marker in the file's content makes an HTML executable twine;
        // without it, an HTML file is plain html.
        story.writeText("<tw-storydata creator=\"Twine\">")
        assertEquals("twine", FileUtils.detectGameType(story.parentFile!!, story))
        assertEquals("html", type("index.html"))
    }

    @Test
    fun findGameIconLooksInThePicturesFolder() {
        // the last-resort walk skips names with "system" in them: only the pictures listing finds it
        val exe = game("Game.exe", "www/js/rpg_core.js", "www/img/pictures/system_title.png")
        assertEquals(File(exe.parentFile, "www/img/pictures/system_title.png"), FileUtils.findGameIcon(exe))
    }

    // RGSSAD archives, written by the format that stubs/native/alrira.c reads.

    private fun le32(out: ByteArrayOutputStream, v: Int) {
        // Writes the Int in little-endian order, low byte first: 0x0102 gives 02 01 00 00.
        for (k in 0 until 4) out.write(v ushr (8 * k) and 0xFF)
    }

    /** Data words are xor'ed with a key that steps key * 7 + 3 per word. */
    private fun crypt(data: ByteArray, start: Int): ByteArray {
        // Word by word, byte k of each 4-byte group is xor'ed with byte k of the key, and the key
        // then steps to key * 7 + 3. Int overflow simply wraps. Starting at 0x100, the second word
        // uses 0x703. A final group shorter than 4 bytes is covered by the bounds check. Applying
        // the xor twice restores the data, so the same steps decrypt.
        var key = start
        val out = data.copyOf()
        for (i in out.indices step 4) {
            for (k in 0 until 4) if (i + k < out.size) out[i + k] = (out[i + k].toInt() xor (key ushr (8 * k))).toByte()
            key = key * 7 + 3
        }
        return out
    }

    private fun rgssadV1(entries: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // Seven bytes of header, then the version byte 1.
        out.write("RGSSAD\u0000".toByteArray()); out.write(1)
        // The key steps once for each field in this order: name length, each name character, data
        // size. The data is encrypted from a copy of the key at that point, and the next entry
        // goes on from the key as it stood after the size.
        var key = 0xDEADCAFE.toInt()
        for ((name, data) in entries) {
            le32(out, name.length xor key); key = key * 7 + 3
            // Each name character is xor'ed only with the key's low byte.
            for (c in name) { out.write(c.code xor (key and 0xFF)); key = key * 7 + 3 }
            le32(out, data.size xor key); key = key * 7 + 3
            out.write(crypt(data, key))
        }
        return out.toByteArray()
    }

    private fun rgssadV3(entries: Map<String, ByteArray>): ByteArray {
        val seed = 0x1234
        // Version 3 uses one fixed key for the whole index, derived from the stored seed: 0x1234 *
        // 9 + 3 = 0xA3D7.
        val key = seed * 9 + 3
        val names = entries.keys.map { it.toByteArray() }
        // The first data offset skips the 12-byte header and seed, then 16 bytes plus the name for
        // each entry, then the 4-byte end marker. For the two files below, with names of 19 and 25
        // bytes, that gives 12 + 35 + 41 + 4 = 92.
        var offset = 12 + names.sumOf { 16 + it.size } + 4
        val out = ByteArrayOutputStream()
        out.write("RGSSAD\u0000".toByteArray()); out.write(3)
        le32(out, seed)
        val datas = entries.values.toList()
        for ((i, name) in names.withIndex()) {
            le32(out, offset xor key); le32(out, datas[i].size xor key)
            le32(out, (0x100 + i) xor key); le32(out, name.size xor key)
            // Name byte j is xor'ed with byte j % 4 of the index key.
            for ((j, b) in name.withIndex()) out.write(b.toInt() xor (key ushr (8 * (j % 4)) and 0xFF))
            offset += datas[i].size
        }
        // An offset of zero, xor'ed with the key, ends the index.
        le32(out, 0 xor key)
        for ((i, data) in datas.withIndex()) out.write(crypt(data, 0x100 + i))
        return out.toByteArray()
    }

    /** Extracts through FileUtils and waits until its progress dialog has come and gone. */
    private fun extract(archive: File) {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        FileUtils.extractRGSSAWithProgress(archive, activity)
        // A null latest dialog compares unequal to false, so the wait also covers the time before
        // the progress dialog first appears.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == false }
    }

    /**
     * A linked map keeps keys and values in the same order for both writers. Backslashes in the
     * names must become subfolders on extraction. Neither size is a multiple of 4 (7 and 1030
     * bytes), so a short final word is always encrypted.
     */
    private val files = linkedMapOf(
        "Data\\Scripts.rxdata" to "scripts".toByteArray(),
        "Graphics\\Titles\\title.png" to ByteArray(1030) { (it * 31).toByte() },
    )

    @Test
    fun extractsAnRgssadVersion1Archive() {
        val archive = File(tmp.newFolder(), "Game.rgssad").apply { writeBytes(rgssadV1(files)) }
        extract(archive)
        // After a successful extraction the archive file itself is removed.
        assertFalse(archive.exists())
        assertArrayEquals(files["Data\\Scripts.rxdata"], File(archive.parentFile, "Data/Scripts.rxdata").readBytes())
        assertArrayEquals(files["Graphics\\Titles\\title.png"], File(archive.parentFile, "Graphics/Titles/title.png").readBytes())
    }

    @Test
    fun extractsAnRgssadVersion3Archive() {
        val archive = File(tmp.newFolder(), "Game.rgss3a").apply { writeBytes(rgssadV3(files)) }
        extract(archive)
        assertFalse(archive.exists())
        assertArrayEquals(files["Graphics\\Titles\\title.png"], File(archive.parentFile, "Graphics/Titles/title.png").readBytes())
    }

    @Test
    fun aFileThatIsNoRgssadArchiveIsKept() {
        val archive = File(tmp.newFolder(), "Game.rgssad").apply { writeText("not an archive") }
        extract(archive)
        assertTrue(archive.exists())
        // A file that is not an archive is kept, and nothing else is left beside it.
        assertEquals(listOf("Game.rgssad"), archive.parentFile!!.list()!!.toList())
    }
}
