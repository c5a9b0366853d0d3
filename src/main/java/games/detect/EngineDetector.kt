/*
 * Guesses which game engine built a folder by probing for marker files, folder names and file
 * extensions, and returns a short engine id, which getDisplayName turns into a readable name.
 * detectEngine runs its checks top to bottom and returns on the first hit, so the order settles
 * folders that match more than one engine. The has* helpers each look only at the folder's top
 * level, and a null listing (path missing or not a directory) counts as no match. Both collections
 * are fixed, so no calls need to come in any order.
 */
package games.detect

import java.io.File

object EngineDetector {
    /**
     * Maps each engine id to its display name. Both NScripter ids share one name.
     */
    val engineNames = mapOf(
        "renpy" to "Ren'Py",
        "renpy7" to "Ren'Py (Python2)",
        "renpy8" to "Ren'Py (Python3)",
        "legacyrenpy" to "Ren'Py (7.4.11)",
        "rpgmxp" to "RPG Maker XP",
        "rpgmvx" to "RPG Maker VX",
        "rpgmvxace" to "RPG Maker VX Ace",
        "rpgmmv" to "RPG Maker MV",
        "rpgmmz" to "RPG Maker MZ",
        "mkxp-z" to "RPG Maker (mkxp-z)",
        "flash" to "Adobe Flash",
        "tyrano" to "TyranoBuilder",
        "twine" to "Twine",
        "construct" to "Construct",
        "artemis" to "Artemis",
        "kirikiri2" to "Kirikiri2",
        "nscripter" to "NScripter",
        "onscripter" to "NScripter",
        "html" to "HTML",
        "unity" to "Unity",
        "love" to "Löve",
        "livemaker" to "LiveMaker",
        "gamemaker" to "GameMaker Studio",
        "wolfrpg" to "Wolf RPG Editor",
        "panda3d" to "Panda3D",
        "rage" to "RAGE",
        "godot" to "Godot",
        "buildengine" to "Build Engine",
        "libgdx" to "libGDX",
        "electron" to "Electron"
    )

    /**
     * Holds 21 ids, all of them keys of engineNames. Some ids that detectEngine returns, such as
     * unity or artemis, are not listed.
     */
    val engineIds = listOf(
        "renpy",
        "renpy7",
        "renpy8",
        "legacyrenpy",
        "rpgmxp",
        "rpgmvx",
        "rpgmvxace",
        "rpgmmv",
        "rpgmmz",
        "mkxp-z",
        "flash",
        "tyrano",
        "twine",
        "construct",
        "html",
        "nscripter",
        "onscripter",
        "kirikiri2",
        "gamemaker",
        "electron",
        "godot"
    )
    /**
     * Extension checks lowercase File.extension (the text after the last dot), so "GAME.SWF"
     * matches swf. The infix or evaluates both sides, so every File probe in such a check runs.
     * Returns an empty string when nothing matches.
     */
    fun detectEngine(gameDir: String): String {
        // RPGM MZ
        if (File("$gameDir/js/rmmz_core.js").exists()) {
            return "rpgmmz"
        }
        // An MV game may keep its scripts under www or at the root, so both paths are checked. MZ
        // is tested first because it has its own core script.
        if (File("$gameDir/www/js/rpg_core.js").exists() or File("$gameDir/js/rpg_core.js").exists()) {
            return "rpgmmv"
        }
        if (File("$gameDir/Data/System.rvdata2").exists() or (File(gameDir).listFiles()?.any {
                it.extension.lowercase() == "rgss3a"
            } ?: false)) return "rpgmvxace"
        if (File("$gameDir/Data/System.rvdata").exists() or (File(gameDir).listFiles()?.any {
                it.extension.lowercase() == "rgss2a"
            } ?: false)) return "rpgmvx"
        // Placed after the VX Ace and VX checks, so a folder that has both System.rvdata2 and a
        // Ruby runtime reports rpgmvxace.
        if (hasRubyMsvcrt(gameDir)) return "mkxp-z"
        if ((File("$gameDir/Data/System.rxdata").exists() or (File(gameDir).listFiles()?.any {
                it.extension.lowercase() == "rgssad"
            } ?: false)) ) return "rpgmxp"
        if (File("$gameDir/tyrano").exists()) return "tyrano"
        if (File("$gameDir/package.nw").exists()) return "construct"
        if (File("$gameDir/root.pfs").exists()) return "artemis"
        if (hasXp3Files(gameDir) or File("$gameDir/data/startup.tjs").exists()) return "kirikiri2"
        if (hasNscripterFile(gameDir)) return "nscripter"
        // Twine marks its output HTML, so each .html file under 50 MiB (52,428,800 bytes) is
        // scanned line by line. useLines closes the file when done. This check must stay before
        // the generic html checks below.
        if (File(gameDir).listFiles()?.any{
            if (it.extension.lowercase() == "html" && it.length() < 50 * 1024 * 1024){
                it.useLines { lines ->
                     lines.any { it.contains("twine-position") || it.contains("creator=\"Twine\"") }
                }
            }
            else{
                false
            }
        } ?: false) return "twine"
        if (File(gameDir).listFiles()?.any { it.extension.lowercase() == "swf" } ?: false) return "flash"
        // Both the renpy and game folders must exist.
        if (File("$gameDir/renpy").exists() and File("$gameDir/game").exists()) return "renpy"
        if (File("$gameDir/UnityPlayer.dll").exists()) return "unity"
        // Unity fallback: Foo.exe next to a Foo_Data folder.
        if (File(gameDir).listFiles()?.any{
            if (it.extension.lowercase() == "exe"){
                File("${gameDir}/${it.nameWithoutExtension}_Data").exists()
            }
            else{
                false
            }
        } ?: false) return "unity"
        if (File("$gameDir/love.dll").exists()) return "love"
        if (hasWinFile(gameDir)) return "gamemaker"
        if (hasWolfFile(gameDir)) return "wolfrpg"
        if (hasXp3Files(gameDir)) return "kirikiri2"
        if (File("$gameDir/libpanda.dll").exists()) return "panda3d"
        if (hasRpfFile(gameDir)) return "rage"
        if (hasGrpFile(gameDir)) return "buildengine"
        if (hasPckFile(gameDir)) return "godot"
        if ((File("$gameDir/gdx.dll").exists()) or File("$gameDir/gdx64.dll").exists()) return "libgdx"
        if (File("$gameDir/live.dll").exists()) return "livemaker"
        // Either a packed app.asar or an unpacked app folder counts.
        if (File("$gameDir/resources/app.asar").exists() || File("$gameDir/resources/app").exists()) return "electron"
        if (File(gameDir).listFiles()?.any {
                it.extension.lowercase() == "html"
            }?:false) return "html"
        // Last-resort html guess. An MV layout with www/js/rpg_core.js was already caught above.
        if (File("$gameDir/www").exists()) return "html"
        return "" // cannot detect

    }

    /**
     * Unknown ids, the empty result included, come back unchanged.
     */
    fun getDisplayName(engine: String): String {
        return engineNames[engine]?: engine
    }

    fun hasGrpFile(dir: String): Boolean{
        return File(dir).listFiles()?.any{ it.extension.lowercase() == "grp" } ?: false
    }

    fun hasWinFile(dir: String): Boolean{
        return File(dir).listFiles()?.any{ it.extension.lowercase() == "win" } ?: false
    }

    fun hasPckFile(dir: String): Boolean{
        return File(dir).listFiles()?.any{ it.extension.lowercase() == "pck" } ?: false
    }

    fun hasXp3Files(dir: String): Boolean {
        // Besides .xp3 archives, either of two TJS scripts under data is enough.
        return (File(dir).listFiles()?.any{ it.extension.lowercase() == "xp3"} ?: false) ||
                File("$dir/data/KAGLayer.tjs").exists() ||
                File("$dir/data/startup.tjs").exists()
    }

    fun hasRubyMsvcrt(dir: String): Boolean{
        val regex = "x64-msvcrt-ruby.*".toRegex()
        // matches needs the whole name to fit, so the name must start with "x64-msvcrt-ruby".
        return File(dir).listFiles()?.any{it.name matches regex} ?: false
    }

    fun hasLib2Folder(dir: String): Boolean{
        // True if any entry name in lib contains "2.", for example "ruby-2.7". A missing lib
        // folder gives false.
        return File("$dir/lib").list()?.any{it.contains("2.")} ?: false
    }

    fun hasNscripterFile(dir: String): Boolean{
        val files = arrayOf("0.txt", "00.txt", "00.ns2", "arc.sar", "arc.nsa", "nscr_sec.dat", "nscript.___", "nscript.dat", "pscript.dat")
        // Only exact names at the top level count, so a match is case-sensitive on case-sensitive
        // file systems.
        return files.any{f -> File((dir+"/"+f)).exists() }
    }

    fun hasRpfFile(dir: String): Boolean{
        return File(dir).listFiles()?.any{ it.extension.lowercase() == "rpf" } ?: false
    }

    fun hasWolfFile(dir: String): Boolean{
        return File(dir).listFiles()?.any{ it.extension.lowercase() == "wolf" } ?: false
    }
}
