/*
 * Finds installed runtime apps, reports whether a runtime can be installed or updated, and picks
 * the runtime that fits a game. getInstalledRuntimes rescans the package list on every call and
 * builds RuntimeInfo entries from manifest meta-data; getInstallStatus and getRuntimesForType both
 * start from that scan. selectRuntime reads a game's script version file and encodes the version
 * as one integer of two-digit major, minor and patch parts. It then chooses among runtimes of the
 * game's type by comparing that number with each runtime's supportedVersion. The remaining helpers
 * format sizes, type names and version parts.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import java.io.File
import kotlin.math.pow

class RuntimeManager(val context: Context) {
    val packageManager = context.packageManager
    val runtimes = arrayListOf<RuntimeInfo>()

    fun getInstalledRuntimes(): ArrayList<RuntimeInfo> {
        // Only packages whose name starts with cyou.alrira. and whose application meta-data holds
        // cyou.alrira.runtime.types count as runtimes. Any exception while reading one, including
        // a package with no meta-data bundle, silently skips that package.
        val apps = packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
        val runtimes = arrayListOf<RuntimeInfo>()
        apps.forEach { app ->
            if (app.packageName.startsWith("cyou.alrira.")) {
                try {
                    val info =  packageManager.getApplicationInfo(
                        app.packageName,
                        PackageManager.GET_META_DATA
                    )
                    val data = info.metaData
                    if (data.containsKey("cyou.alrira.runtime.types")) {
                        // Types are a ;-separated list, e.g. "renpy;renpy7" gives two entries,
                        // each matched exactly by the selectors.
                        val supportedTypes = data.getString("cyou.alrira.runtime.types")
                            ?.split(";")
                        // The value is read with get() and toString(), so a number or a string
                        // both work, and a leading newline is removed. When the key is absent,
                        // 999999 is used, the highest value the encoding allows.
                        val supportedVersion = data.get("cyou.alrira.runtime.version")?.toString()?.removePrefix("\n")
                        Log.d("RuntimeInfo","Version: ${supportedVersion}")
                        runtimes.add(RuntimeInfo(
                            label = packageManager.getApplicationLabel(info).toString(),
                            packageName = app.packageName,
                            versionCode = app.versionCode,
                            versionName = app.versionName ?: "",
                            supportedABIs = emptyList(),
                            supportedTypes = supportedTypes ?: emptyList(),
                            supportedVersion = supportedVersion ?: "999999",
                            downloadLinks = emptyList()
                        ))
                    }
                }
                catch (ex: Exception) {
                }
            }
        }
        return runtimes
    }

    /**
     * Returns a string resource id for the action label. "Installed" is returned whenever the
     * installed versionCode is at least the offered one, regardless of ABIs. "Update" and
     * "install" also need one of the runtime's ABIs in Build.SUPPORTED_ABIS, so a runtime with an
     * empty ABI list keeps the default.
     */
    fun getInstallStatus(info: RuntimeInfo): Int {
        val abis = info.supportedABIs
        val deviceABIs = Build.SUPPORTED_ABIS;
        // returned when none of the runtime's ABIs is supported by the device
        var install = 2131886719
        // Each call rescans every installed package through getInstalledRuntimes.
        val installedVersion = getInstalledRuntimes().lastOrNull { it.packageName == info.packageName }
        if (installedVersion != null) {
            if (installedVersion.versionCode >= info.versionCode) {
                install = R.string.runtime_action_installed
            }
            else {
                if (abis.any { deviceABIs.contains(it) }) {
                    install = R.string.runtime_action_update
                }
            }
        }
        else {
            if (abis.any { deviceABIs.contains(it) }) {
                install = R.string.runtime_action_install
            }
        }
        return install
    }

    fun getRuntimesForType(gameType: String): ArrayList<RuntimeInfo> {
        val supportedRuntimes = arrayListOf<RuntimeInfo>()
        getInstalledRuntimes().forEach {
            if (it.supportedTypes.contains(gameType)) {
                supportedRuntimes.add(it)
            }
        }
        return supportedRuntimes
    }

    companion object {
        /**
         * Filters to runtimes listing the game's type, then returns the lowest one whose
         * supportedVersion is at least version: with runtimes 70411 and 80100 and version 70500 it
         * returns 80100. If none is high enough, it falls back to the newest runtime of that type.
         * It returns null only when no runtime supports the type.
         */
        private fun selectByVersion(
            game: Game,
            availableRuntimes: ArrayList<RuntimeInfo>,
            version: Int
        ): RuntimeInfo? {
            val selectedList = ArrayList(availableRuntimes.filter {
                it.supportedTypes.contains(game.type)
            }.sortedBy { it.supportedVersion.toInt() })
            selectedList.forEach {
                if (it.supportedVersion.toInt() >= version) {
                    return it
                }
            }
            val newer = findNewest(ArrayList(availableRuntimes.filter {
                it.supportedTypes.contains(game.type)
            })) ?: return null
            return newer
        }

        fun selectRuntime(game: Game, availableRuntimes: ArrayList<RuntimeInfo>): RuntimeInfo? {
            // Check script version info to select the most fitting runtime
            val scriptVersionFile =
                File(game.folder + "/game/script_version.txt")
            val unRPYCFile =
                File(game.folder + "/game/script_version.rpy")
            val unRPYCCompiledFile =
                File(game.folder + "/game/script_version.rpyc")

            // With two digits per part, 999999 is the highest encodable value, so keeping it
            // normally sends selectByVersion to its newest-runtime fallback.
            var perfectScriptVersion = 999999
            if (scriptVersionFile.exists()) {
                try {
                    // Stripping everything but digits and commas turns "(7, 4, 11)" into "7,4,11",
                    // whose parts become "07", "04" and "11", giving 70411. With only two parts
                    // the patch is "00", so "8, 1" gives 80100.
                    val regex = Regex("[^0-9,]")
                    val fileContent =
                        scriptVersionFile.readText(Charsets.UTF_8)
                    val versionStr =
                        regex.replace(fileContent, "")
                            .split(",")
                    val entPoint = if (versionStr[0].toInt() > 9) versionStr[0] else padVersionNumber(versionStr[0])
                    val somePoint = if (versionStr[1].toInt() > 9) versionStr[1] else padVersionNumber(versionStr[1])
                    var zeroPoint = "00"
                    if (versionStr.size == 3) {
                        zeroPoint = if (versionStr[2].toInt() > 9) versionStr[2] else padVersionNumber(versionStr[2])
                    }
                    perfectScriptVersion = Integer.parseInt(entPoint + somePoint + zeroPoint)
                } catch (error: Exception) {
                    // practically infinite so its always the newest
                }

                return selectByVersion(game, availableRuntimes, perfectScriptVersion)
            } else if (unRPYCFile.exists()) {
                try {
                    val fileContent = unRPYCFile.readText(Charsets.UTF_8)
                    // The text from the first "script_version" to the end is parsed the same way,
                    // so "script_version = (8, 1, 3)" yields 80103. If the marker is absent or
                    // parsing fails, the version becomes 0, which takes the lowest runtime of the
                    // type.
                    val versionString = fileContent.substring(
                        fileContent.indexOf("script_version"),
                        fileContent.length
                    )
                    val regex = Regex("[^0-9,]")
                    val versionStr = regex.replace(versionString, "").split(",")
                    val entPoint = if (versionStr[0].toInt() > 9) versionStr[0] else padVersionNumber(versionStr[0])
                    val somePoint = if (versionStr[1].toInt() > 9) versionStr[1] else padVersionNumber(versionStr[1])
                    var zeroPoint = "00"
                    if (versionStr.size == 3)
                        zeroPoint = if (versionStr[2].toInt() > 9) versionStr[2] else padVersionNumber(versionStr[2])
                    perfectScriptVersion = Integer.parseInt(entPoint + somePoint + zeroPoint)
                } catch (error: Exception) {
                    perfectScriptVersion = 0
                }

                return selectByVersion(game, availableRuntimes, perfectScriptVersion)
            } else if (unRPYCCompiledFile.exists()) {
                // set 0.0.0 so all versions go
                perfectScriptVersion = 0

                return selectByVersion(game, availableRuntimes, perfectScriptVersion)
            } else {
                // With no version file, a type containing "7" or "legacy", or a lib/pythonlib2.7
                // folder in the game, makes runtimes below 80000 (encoded 8.0.0) preferred;
                // otherwise those at 80000 or above are preferred. In either case, if the
                // preferred range is empty, the newest runtime of the type is used.
                if (game.type.contains("7") || game.type.contains("legacy") || File(
                        game.folder + "/lib/pythonlib2.7"
                    ).exists()
                ) {
                    val renpy7 = availableRuntimes.filter { it.supportedTypes.contains(game.type) }
                        .filter { it.supportedVersion.toInt() < 80000 };
                    return if (renpy7.isNotEmpty()) {
                        val newest = findNewest(ArrayList(renpy7))
                        newest
                    } else {
                        val newest = findNewest(ArrayList(availableRuntimes.filter {
                            it.supportedTypes.contains(
                                game.type
                            )
                        }))
                        newest
                    }
                } else {
                    val renpy8 = availableRuntimes.filter { it.supportedTypes.contains(game.type) }
                        .filter { it.supportedVersion.toInt() >= 80000 };
                    return if (renpy8.isNotEmpty()) {
                        val newest = findNewest(ArrayList(renpy8))
                        newest
                    } else {
                        val newest = findNewest(ArrayList(availableRuntimes.filter {
                            it.supportedTypes.contains(
                                game.type
                            )
                        }))
                        newest
                    }
                }
            }
        }

        fun findNewest(availableRuntimes: ArrayList<RuntimeInfo>): RuntimeInfo?{
            // The highest encoded supportedVersion wins; an empty list gives null.
            return availableRuntimes.maxByOrNull { it.supportedVersion.toInt() }
        }

        /**
         * Uses 1024-based units with two decimals in the default locale: 500 gives 500B, 1536
         * gives 1.50KB.
         */
        fun formatSize(bytes: Long): String {
            if (bytes < 1024) {
                return "${bytes}B"
            } else if (bytes < 1024 * 1024) {
                return "%.2fKB".format(bytes / (1024.0f))
            } else if (bytes < 1024 * 1024 * 1024) {
                return "%.2fMB".format(bytes / (1024.0f * 1024))
            }
            return "%.2fGB".format(bytes / (1024.0f * 1024 * 1024))
        }

        fun getRuntimeTypeName(type: String): String {
            // Unknown type ids are returned unchanged.
            return when (type) {
                "html" -> "HTML"
                "renpy" -> "Ren'Py"
                "legacyrenpy" -> "Ren'Py 7.4.11"
                "renpy7" -> "Ren'Py 7.x.x"
                "renpy8" -> "Ren'Py 8.x.x"
                "rpgmmv" -> "RPG Maker MV"
                "rpgmvx" -> "RPG Maker VX"
                "rpgmvxace" -> "RPG Maker VX Ace"
                "rpgmxp" -> "RPG Maker XP"
                "rpgmmz" -> "RPG Maker MZ"
                "flash" -> "Flash Player"
                "ruffle" -> "Ruffle"
                "construct" -> "Construct 2&3"
                "twine" -> "Twine"
                "tyrano" -> "TyranoBuilder"
                "mkxp-z" -> "mkxp-z"
                "godot3" -> "Godot 3"
                "godot4" -> "Godot 4"
                else -> type
            }
        }

        // puts a leading zero in front of a version part
        fun padVersionNumber(number: String): String {
            // 10 as text is "10", and dropping its leading 1 leaves "0", so "4" becomes "04".
            // Callers pass only parts of 9 or less, which keeps every part two digits.
            return 10.0.pow(1).toInt().toString().removePrefix("1") + number
        }
    }
}
