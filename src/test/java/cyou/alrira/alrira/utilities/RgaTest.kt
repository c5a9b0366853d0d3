/*
 * Round-trips a game folder through the .rga archive helpers: it packs the folder, checks the
 * archive is valid, reads its game.cfg metadata, and unpacks it to compare bytes. A second test
 * covers a missing folder, a missing archive and a "../" entry that must not escape the target
 * folder. The async calls run inside runBlocking.
 */
package cyou.alrira.alrira.utilities

import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** .rga game archives through RGA: packed, read back (game.cfg) and unpacked. */
@RunWith(RobolectricTestRunner::class)
class RgaTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun aGameFolderIsPackedToRgaAndUnpackedBack() = runBlocking {
        val game = tmp.newFolder("game")
        // game.cfg is plain key=value lines; the five keys come back as title, id, execFile,
        // version and type.
        File(game, "game.cfg").writeText("title=My Game\nid=mygame\nexecFile=Game.exe\nversion=1.2\ntype=rpgmxp\n")
        File(game, "Data").mkdirs()
        // These are 5000 bytes whose values wrap every 256, so a truncated or reordered copy fails
        // the byte comparison.
        File(game, "Data/Scripts.rxdata").writeBytes(ByteArray(5000) { it.toByte() })
        File(game, "Game.exe").writeText("exe")
        val rga = File(tmp.root, "mygame.rga")

        assertTrue(RGA.rgaAsync(ZipFile(rga), game, null))
        assertTrue(RGA.isValidArchive(ZipFile(rga)))
        val info = RGA.getGameAsync(ZipFile(rga))!!
        assertEquals(listOf("My Game", "mygame", "Game.exe", "1.2", "rpgmxp"), listOf(info.title, info.id, info.execFile, info.version, info.type))
        // The reported folder ends in AlriRa/games/<id>, built from "mygame", not from where the
        // archive or source folder lives.
        assertTrue(info.folder.endsWith("/AlriRa/games/mygame"))
        val out = File(tmp.root, "out")
        assertTrue(RGA.unrgaAsync(RuntimeEnvironment.getApplication(), ZipFile(rga), out, null))
        for (name in listOf("game.cfg", "Data/Scripts.rxdata", "Game.exe")) {
            assertTrue(name, File(game, name).readBytes().contentEquals(File(out, name).readBytes()))
        }
    }

    @Test
    fun missingFoldersAndArchivesFailAndEntriesOutsideTheFolderAreSkipped() = runBlocking {
        assertFalse(rgaAsync(ZipFile(File(tmp.root, "a.rga")), File(tmp.root, "none"), null))
        assertFalse(unrgaAsync(RuntimeEnvironment.getApplication(), ZipFile(File(tmp.root, "none.rga")), tmp.newFolder(), null))

        val zip = ZipFile(File(tmp.root, "bad.rga"))
        // Unpacked into tmp/bad, "../evil.txt" would land at tmp/evil.txt. The unpack still
        // returns true, keeping ok.txt and skipping the escaping entry.
        zip.addStream("x".byteInputStream(), ZipParameters().apply { fileNameInZip = "../evil.txt" })
        zip.addStream("y".byteInputStream(), ZipParameters().apply { fileNameInZip = "ok.txt" })
        val out = tmp.newFolder("bad")
        assertTrue(unrgaAsync(RuntimeEnvironment.getApplication(), ZipFile(zip.file), out, null))
        assertTrue(File(out, "ok.txt").exists())
        assertFalse(File(tmp.root, "evil.txt").exists())
    }
}
