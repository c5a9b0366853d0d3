package cyou.alrira.alrira.utilities

object Constants {
    init {
        System.loadLibrary("alrira")
    }
    external fun crsk(): String
    val resolutions = listOf(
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
    val scales = listOf("0.25", "0.50", "0.75", "1.00", "1.25", "1.50", "1.75", "2.00")
    val saveSlots = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9")
    val engineNames = listOf(
        "Ren'Py",
        "RPG Maker XP",
        "RPG Maker VX",
        "RPG Maker VX Ace",
        "RPG Maker MV",
        "TyranoBuilder",
        "HTML",
        "Flash"
    )
    val engineNamesByKey = mapOf(
        "renpy" to "Ren'Py",
        "rpgmxp" to "RPG Maker XP",
        "rpgmvx" to "RPG Maker VX",
        "rpgmvxace" to "RPG Maker VX Ace",
        "rpgmmv" to "RPG Maker MV",
        "rpgmmz" to "RPG Maker MZ",
        "tyrano" to "TyranoBuilder",
        "html" to "HTML",
        "flash" to "Flash"
    )
    val rankTiers = listOf("Platinum", "Gold", "Silver", "Bronze", "Garbage")

    private val till69420 = listOf<Int?>(99,111,109,46,106,111,105,112,108,97,121,46,106,111,105,112,108,97,121)
}
