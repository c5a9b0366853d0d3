/*
 * Checks EngineDetector.detectEngine against game folders built in a temporary directory, one
 * layout per engine id, then getDisplayName for a known id and an unknown one.
 */
package games.detect

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class EngineDetectorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Makes a fresh folder under the rule's temporary directory holding the given relative paths
     * and returns its absolute path; parents are created first so nested paths work.
     */
    private fun game(vararg files: String): String {
        val dir = tmp.newFolder()
        for (f in files) {
            val file = File(dir, f)
            file.parentFile!!.mkdirs()
            // A path ending in a slash becomes an empty folder (renpy/, tyrano/); any other
            // becomes a file holding just "x", so only names tell these layouts apart.
            if (f.endsWith("/")) file.mkdirs() else file.writeText("x")
        }
        return dir.absolutePath
    }

    @Test
    fun detectsEachEngineFromItsFolderLayout() {
        assertEquals("rpgmmz", EngineDetector.detectEngine(game("js/rmmz_core.js", "index.html")))
        assertEquals("rpgmmv", EngineDetector.detectEngine(game("www/js/rpg_core.js")))
        assertEquals("rpgmvxace", EngineDetector.detectEngine(game("Game.rgss3a", "Game.exe")))
        assertEquals("rpgmvx", EngineDetector.detectEngine(game("Data/System.rvdata")))
        assertEquals("rpgmxp", EngineDetector.detectEngine(game("Game.rgssad")))
        assertEquals("mkxp-z", EngineDetector.detectEngine(game("Data/System.rxdata", "x64-msvcrt-ruby310.dll")))
        assertEquals("renpy", EngineDetector.detectEngine(game("renpy/", "game/script.rpy")))
        assertEquals("tyrano", EngineDetector.detectEngine(game("tyrano/", "index.html")))
        assertEquals("godot", EngineDetector.detectEngine(game("Game.exe", "Game.pck")))
        assertEquals("html", EngineDetector.detectEngine(game("index.html")))
        // A folder with no recognized file gives the empty string, not an id.
        assertEquals("", EngineDetector.detectEngine(game("readme.md")))
    }

    @Test
    fun twineNeedsItsMarkerInsideTheHtml() {
        // With no paths this is an empty folder, so the HTML holding the Twine marker is written
        // by hand.
        val dir = game()
        File(dir, "story.html").writeText("<tw-storydata creator=\"Twine\">")
        assertEquals("twine", EngineDetector.detectEngine(dir))
        assertEquals("RPG Maker VX Ace", EngineDetector.getDisplayName("rpgmvxace"))
        // An id without a display name comes back unchanged.
        assertEquals("unknown", EngineDetector.getDisplayName("unknown"))
    }
}
