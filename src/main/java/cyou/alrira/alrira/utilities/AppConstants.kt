/*
 * Holds fixed option lists and lookup tables: choices for display, zoom, save slots and auto-save,
 * the credits list, engine display names, data tiers and file markers used to tell a game's engine
 * from its files. Being a Kotlin object, every value is built once, together, on first access to
 * any member.
 */
package cyou.alrira.alrira.utilities

import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R

/**
 * engineNames is built when this object is first accessed, so AlriRa.applicationContext must
 * already be set then; otherwise the !! throws a NullPointerException.
 */
object AppConstants {

    /**
     * Each entry is a "WIDTHxHEIGHT" string, so a caller must split on 'x' to get numbers;
     * arrayListOf makes this list mutable and shared by every user of it.
     */
    val resolutions = arrayListOf(
        "512x384",
        "512x768",
        "544x416",
        "640x480",
        "800x600",
        "1024x768",
        "1280x720",
        "1280x960",
        "1920x1080"
    )

    /**
     * Zoom factors kept as two-decimal strings, e.g. "0.75" parses to 0.75; they run from 0.25 to
     * 2.00 in steps of 0.25.
     */
    val zoomLevels = arrayListOf("0.25", "0.50", "0.75", "1.00", "1.25", "1.50", "1.75", "2.00")

    /**
     * Slot labels "1" to "9" are strings, not integers.
     */
    val saveSlots = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9")

    /**
     * Maps a display label to minutes, with 0 meaning no auto-save; mapOf keeps insertion order,
     * so iterating yields "Never" first and then ascending intervals.
     */
    val autoSaveIntervals = mapOf(
        "Never" to 0,
        "5 Minutes" to 5,
        "10 Minutes" to 10,
        "15 Minutes" to 15,
        "30 Minutes" to 30,
        "45 Minutes" to 45,
        "60 Minutes" to 60
    )

    /**
     * Plain display strings, including non-Latin text, so whatever renders them needs a font that
     * covers those characters.
     */
    val creditNames = listOf(
        "Avery Stone",
        "Blake Rivers",
        "Casey Moor",
        "Dana Frost Lopez",
        "kiwi-",
        "Ellis K.",
        "Quiet Path",
        "Berry_07",
        "Gale Harper",
        "moonlitxy",
        "LIN WEI HAO",
        "Ira Dune",
        "Kenzo",
        "Quill311",
        "山田太郎"
    )

    /**
     * asList wraps the array in a fixed-size list, so add or remove calls throw
     * UnsupportedOperationException.
     */
    val supportedEngines = arrayOf(
        "Ren'Py",
        "RPG Maker XP",
        "RPG Maker VX",
        "RPG Maker VX Ace",
        "RPG Maker MV",
        "TyranoBuilder",
        "HTML",
        "Flash"
    ).asList()

    /**
     * Keys are internal engine identifiers and values are display names; an unknown key gives
     * null. Only the "folder" value comes from a string resource, which is why building this map
     * needs the application context.
     */
    val engineNames = mapOf(
        "renpy" to "Ren'Py",
        "renpy7" to "Ren'Py (Python2)",
        "renpy8" to "Ren'Py (Python3)",
        "legacyrenpy" to "Ren'Py (7.4.11)",
        "rpgmxp" to "RPG Maker XP",
        "mkxp-z" to "RPG Maker (mkxp-z)",
        "rpgmvx" to "RPG Maker VX",
        "rpgmvxace" to "RPG Maker VX Ace",
        "rpgmmv" to "RPG Maker MV",
        "rpgmmz" to "RPG Maker MZ",
        "tyrano" to "TyranoBuilder",
        "construct" to "Construct 2&3",
        "nscripter" to "NScripter",
        "html" to "HTML",
        "flash" to "Flash",
        "electron" to "Electron",
        "godot" to "Godot",
        "godot3" to "Godot 3",
        "godot4" to "Godot 4",
        "folder" to AlriRa.applicationContext!!
            .resources.getString(R.string.folder_based_game)
    )

    /**
     * Five tier labels in descending order, from "Platinum" to "Garbage"; their index order is the
     * only ranking shown here.
     */
    val dataTypes =
        arrayOf("Platinum", "Gold", "Silver", "Bronze", "Garbage").asList()

    // Character codes of "com.alrira.alrira"
    val packageNameCodes = arrayOf(
        99, 111, 109, 46, 106, 111, 105, 112, 108, 97, 121, 46,
        106, 111, 105, 112, 108, 97, 121
    ).asList()

    /**
     * Each marker pairs a file path or name fragment with an engine key and an integer. Some keys
     * used here, such as "artemis" and "kirikiri2", have no entry in engineNames, so looking up
     * their display name there returns null.
     */
    val engineMarkers = arrayListOf(
        TypeSignature("renpy/main.py", "renpy", 9999),
        TypeSignature("data/system.rxdata", "rpgmxp", 9998),
        TypeSignature("game.rgssad", "rpgmxp", 9997),
        TypeSignature("data/system.rvdata", "rpgmvx", 9996),
        TypeSignature("game.rgss2a", "rpgmvx", 9995),
        TypeSignature("data/system.rvdata2", "rpgmvxace", 9994),
        TypeSignature("game.rgss3a", "rpgmvxace", 9993),
        TypeSignature("www/js/rpg_core.js", "rpgmmv", 9992),
        TypeSignature("js/rmmz_core.js", "rpgmmz", 9991),
        TypeSignature("tyrano", "tyrano", 9990),
        TypeSignature("package.nw", "construct", 9989),
        TypeSignature("root.pfs", "artemis", 9988),
        TypeSignature("data.xp3", "kirikiri2", 9987),
        TypeSignature("data/startup.tjs", "kirikiri2", 9986),
        TypeSignature("0.txt", "nscripter", 0),
        TypeSignature("00.txt", "nscripter", 1),
        TypeSignature("nscr_sec.dat", "nscripter", 9985),
        TypeSignature("nscript.___", "nscripter", 9984),
        TypeSignature("nscript.dat", "nscripter", 9983),
        TypeSignature("pscript.dat", "nscripter", 9982),
        TypeSignature("pscript.dat", "nscripter", 9981),
        TypeSignature("x64-msvcrt-ruby300.dll", "mkxp-z", 9980),
        TypeSignature("x64-msvcrt-ruby310.dll", "mkxp-z", 9979),
        TypeSignature("x64-msvcrt-ruby320.dll", "mkxp-z", 9978),
        TypeSignature("resources/app.asar","electron",9977),
        TypeSignature("resources/app/index.html","electron",9976),
        TypeSignature(".pck","godot",9977),
        TypeSignature(".html","html",-1),
        TypeSignature("www","html",-2),
        TypeSignature("webview2loader.dll","html",-2)
    )

}
