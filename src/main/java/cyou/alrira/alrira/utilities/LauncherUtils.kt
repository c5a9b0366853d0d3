/*
 * Holds the launcher's shared helpers: it turns version strings into comparable numbers, builds
 * and starts the intent that hands a game to its runtime, unpacks .rga archives into the library,
 * pins home-screen shortcuts, checks the catalog for updates and finds archive files inside game
 * folders. Each public entry point that does slow work (addGame, checkGameUpdates, createShortcut,
 * updateGameDb) starts its own coroutine and returns at once, leaving the work to a private or
 * external block. launchGame depends on buildLaunchIntent, and checkGameUpdatesBlock depends on
 * parseVersion. The game map and settings from AppHelpers are the shared state that these helpers
 * read and save.
 */
package cyou.alrira.alrira.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.core.graphics.drawable.IconCompat
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar

import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.Settings
import cyou.alrira.commons.models.getBooleanSetting
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.models.CatalogAPI
import cyou.alrira.alrira.activities.ShortcutActivity
import cyou.alrira.alrira.adapters.GameLaunchExceptionHandler
import cyou.alrira.alrira.fragments.LauncherActionTask
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.notification.GameUpdateNotification

import games.detect.EngineDetector
import app.AppHelpers
import kotlinx.serialization.json.Json

import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.util.Locale

import kotlin.jvm.internal.Ref
import kotlin.random.Random

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.lingala.zip4j.ZipFile

object LauncherUtils {

    /**
     * Turns a version string into a number plus a release type. Example: "1.2b3" contains 'b', so
     * it is Beta, and the pattern turns it into "1.2.3". Its parts [1,2,3] give "1.002003", which
     * is 1.002003. Null or blank input gives 0.0 Stable.
     */
    fun parseVersion(version: String?): VersionInfo {
        if (version.isNullOrBlank()) {
            return VersionInfo(0.0, VersionType.Stable)
        }

        // Lowercasing lets "Beta" or "RC" match the checks below, and "1,5" is read as "1.5".
        val cleanedVersion = version.lowercase(Locale.ROOT).replace(',', '.')

        // Letters and other marks between digits part them as a dot does, so 1.2b3 reads as 1.2.3
        val digitsPattern = Regex("[^0-9.]+")

        var versionType = VersionType.Stable

        // The first matching branch wins, so "alpha" and "beta" are tested before the single
        // letters. A string holding both an 'a' and "rc" counts as Alpha.
        val versionNumber = when {
            cleanedVersion.contains("alpha") -> {
                versionType = VersionType.Alpha
                digitsPattern.replace(cleanedVersion, ".")
            }

            cleanedVersion.contains("beta") -> {
                versionType = VersionType.Beta
                digitsPattern.replace(cleanedVersion, ".")
            }

            cleanedVersion.contains('a') -> {
                versionType = VersionType.Alpha
                digitsPattern.replace(cleanedVersion, ".")
            }

            cleanedVersion.contains('b') -> {
                versionType = VersionType.Beta
                digitsPattern.replace(cleanedVersion, ".")
            }

            cleanedVersion.contains("rc") -> {
                versionType = VersionType.RC
                digitsPattern.replace(cleanedVersion, ".")
            }

            else -> {
                digitsPattern.replace(cleanedVersion, ".")
            }
        }

        // Keep only the first dot so the version parses as a single number; each later part
        // takes three digits, so 1.10 (1.010) ranks above 1.9 (1.009)
        val parsedVersion = if (versionNumber.contains('.')) {
            // Empty parts are dropped, so "1.2b" (which becomes "1.2.") yields only [1,2].
            val parts = versionNumber.split('.').filter { it.isNotEmpty() }.toMutableList()
            // A string of dots alone, such as ".", leaves no parts, so the result is "." and falls
            // back to 0.0 below.
            val beforeDecimal = parts.removeFirstOrNull() ?: ""
            // Each later part is padded to three digits and the parts are joined, so [2,3] becomes
            // "002003".
            val afterDecimal = parts.joinToString("") { it.padStart(3, '0') }
            "$beforeDecimal.$afterDecimal"
        } else {
            versionNumber
        }

        // Digits left without any dot, or no digits at all such as from "beta" alone, still fall
        // back to 0.0 rather than failing.
        return VersionInfo(parsedVersion.toDoubleOrNull() ?: 0.0, versionType)
    }

    /**
     * Checks the archive on the calling thread, then unpacks and registers it in a Main-dispatcher
     * coroutine, so this returns before the game is added. The invalid-archive path needs the
     * context to be a MainActivity.
     */
    fun addGame(
        context: Context,
        recyclerView: RecyclerView,
        r: ZipFile,
        launcher: LauncherActionTask
    ) {
        try {
            LogUtils.logMessage("Launcher : Adding ${r.file.name} to launcher.")
            // With zip4j's run-in-thread mode, later operations on this archive run on a
            // background thread of their own.
            r.setRunInThread(true)
            var isGameExist: Boolean = false
            var isGameInstalled: Boolean = false

            if (!RGA.isValidArchive(r)) {
                return showSnackbar(context, (context as MainActivity).window.decorView, R.string.invalid_archive)
            }

            // Failures inside the coroutine are only printed; the catch below sees only errors
            // thrown before launch.
            CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
                addGameBlock(
                    context,
                    r,
                    recyclerView,
                    isGameExist,
                    isGameInstalled,
                    launcher
                )
            }
        } catch (e: Exception) {
            LogUtils.logMessage("Launcher : " + Log.getStackTraceString(e))
        }
    }

    /**
     * Loading the catalog and posting notifications happen on the IO dispatcher, so this returns
     * before any notification appears.
     */
    fun checkGameUpdates(activity: MainActivity) {
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
            checkGameUpdatesBlock(activity)
        }
    }

    /** Gives a player the system's language, without its country, as the launcher's screens do. */
    fun setAppLocale(activity: Activity) {
        // Only the language code is kept, so a system set to a regional variant gets the plain
        // language. setDefault changes the default locale for the whole process.
        val locale = Locale(Resources.getSystem().configuration.locale.language)
        val config = Configuration(activity.resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)
        activity.baseContext.resources.updateConfiguration(config, activity.baseContext.resources.displayMetrics)
    }

    /**
     * Returns the intent together with runtimeInfo, which is set only when the wider runtime list
     * would pick a different package than the one already on the intent. Per-game settings are
     * used when SettingsFactory has them; otherwise the global settings apply.
     */
    fun buildLaunchIntent(
        context: Context,
        item: Game,
        extras: Bundle? = null,
        flags: Int? = null
    ): IntentData {
        val settings = SettingsFactory.load(item) ?: AppHelpers.getSettings()

        // Nothing in this method adds to preloads, so the extra always carries an empty list from
        // here.
        val preloads: MutableList<String> = mutableListOf()
        val postloads: MutableList<String> = mutableListOf()

        // Three of these four toggles default to on; pokeinput defaults to off. Scripts are added
        // in this order, so the runtime receives them in this order.
        if (getBooleanSetting(settings.essentials, "pokefix", true)) {
            postloads.add("pokefix.rb")
        }

        if (getBooleanSetting(settings.essentials, "inorifix", true)) {
            postloads.add("inoritilemapfix.rb")
        }

        if (getBooleanSetting(settings.essentials, "pokeinput", false)) {
            postloads.add("pokeinput.rb")
        }

        if (getBooleanSetting(settings.essentials, "disableautotiles", true)) {
            postloads.add("disableautotiles.rb")
        }

        val fileHelper = AppHelpers.getFileHelper()

        val intent = Intent()
        val intentData = IntentData(intent = intent)

        val runtimes = fileHelper.getRuntimesForType(item.type)

        // One runtime is used as is. Ren'Py picks through RuntimeManager, and other types take the
        // highest versionCode. An empty list leaves this null, so no package is set and the intent
        // resolves by action alone.
        val runtime: RuntimeInfo? = if (runtimes.size == 1) {
            runtimes.first()
        } else if (item.type.contains("renpy")) {
            RuntimeManager.selectRuntime(item, runtimes)
        } else {
            runtimes.maxByOrNull { it.versionCode }
        }

        // Check whether another installed runtime would be chosen for this game
        if (item.type.contains("renpy") && fileHelper.runtimes.isNotEmpty()) {
            // The type's runtimes and fileHelper.runtimes are merged before choosing again.
            // Comparing package names (null equals null) decides whether launchGame will offer the
            // other runtime in a dialog.
            val allRenpyRuntimes = ArrayList(runtimes + fileHelper.runtimes)
            val newRuntime = RuntimeManager.selectRuntime(item, allRenpyRuntimes)
            if (runtime?.packageName != newRuntime?.packageName) {
                intentData.runtimeInfo = newRuntime
            }
        }

        // The runtime has already been chosen from the plain "godot" type. Only the action string
        // below sees the suffixed type; the game itself keeps "godot".
        var type = item.type
        if (item.type == "godot") {
            try {
                // A missing folder makes listFiles null, so nothing is appended. Each .pck file
                // appends its own number; a single file whose byte is 3 turns "godot" into
                // "godot3".
                File(item.folder).listFiles()?.forEach {
                    val ext = it.extension
                    if (ext == "pck") {
                        // Append the byte at offset 8 of the pck header to the type
                        val inputStream = FileInputStream(it)
                        val buffer = ByteArray(9)
                        // A file shorter than nine bytes leaves the buffer's zero in place, so 0
                        // is appended. The byte is signed, so values above 127 append a negative
                        // number.
                        inputStream.use { stream -> stream.read(buffer) }
                        val version = buffer[8]
                        type += version.toInt()
                    }
                }
            } catch (e: Exception) {
                // Anything appended before the error stays in type.
                e.printStackTrace()
            }
        }

        Log.d("RuntimeManager", "Launching game with ${runtime?.packageName}")

        // setPackage limits resolution to the chosen runtime. FLAG_ACTIVITY_NEW_TASK is required
        // when the context is not an activity. When flags is given, setFlags replaces every flag,
        // including NEW_TASK.
        intentData.intent = intent.apply {
            action = "cyou.alrira.runtime.${type}.run"

            if (runtime != null) {
                setPackage(runtime.packageName)
            }

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putStringArrayListExtra("preloadScripts", preloads as ArrayList<String>)
            putStringArrayListExtra("postloadScripts", postloads as ArrayList<String>)
            // Game and settings travel as JSON strings, so the runtime must decode them with
            // matching models.
            putExtra("game", Json.encodeToString(Game.serializer(), item))
            putExtra("settings", Json.encodeToString(Settings.serializer(), settings))

            // Extras are applied after the built-in keys, so a caller's "game" or "settings" key
            // overrides them.
            if (extras != null) {
                putExtras(extras)
            }

            if (flags != null) {
                setFlags(flags);
            }
        }

        return intentData
    }

    /**
     * The icon is built on the Default dispatcher. invokeOnCompletion pins the shortcut once the
     * job ends, even if it failed; in that case icon is still null and pinShortcut falls back to
     * the app icon.
     */
    fun createShortcut(context: Context, game: Game) {
        val intent = Intent(context, ShortcutActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.putExtra("id", game.id)

        var icon: IconCompat? = null

        CoroutineScope(Dispatchers.Default)
            .launch(GameLaunchExceptionHandler(context, game, intent)) {
                icon = createShortcutBlock(game, context)
            }
            .invokeOnCompletion {
                pinShortcut(context, game, icon, intent)
            }
    }

    /**
     * Checks the four folders in order and returns the first .asar file found. Folders that are
     * missing or unreadable return null from listFiles and are skipped.
     */
    fun findAsarArchive(main: File): File? {
        val dir = main.absolutePath

        val paths = listOf(
            dir,
            "$dir/resources",
            "$dir/www",
            "$dir/www/resources"
        )

        for (path in paths) {
            val files = File(path).listFiles()

            for (file in files ?: emptyArray()) {
                val extension = file.extension
                if (extension.lowercase(Locale.getDefault()) == "asar") {
                    return file
                }
            }
        }

        return null
    }

    /**
     * Looks only at the folder's direct children; the extension check ignores case.
     */
    fun findRgssArchive(file: File): File? {
        val files = file.listFiles()

        for (child in files ?: emptyArray()) {
            val extension = child.extension
            if (extension.lowercase(Locale.getDefault()) == "rgss2a" ||
                extension.lowercase(Locale.getDefault()) == "rgss3a" ||
                extension.lowercase(Locale.getDefault()) == "rgssad"
            ) {
                return child
            }
        }

        return null
    }

    /**
     * Keeps only ASCII letters and digits, so "Café 2" becomes "Caf2". If nothing is left, one
     * random lowercase letter is used per original character, seeded by the clock, so a
     * two-character non-Latin title yields two random letters. An empty title stays empty.
     */
    fun sanitizeTitle(title: String): String {
        var sanitizedTitle = title.replace(Regex("[^A-Za-z0-9]"), "")
        if (sanitizedTitle.isBlank()) {
            val charPool = ('a'..'z')
            val random = Random(System.currentTimeMillis())
            for (char in title) {
                sanitizedTitle += charPool.random(random)
            }
        }
        return sanitizedTitle
    }

    /**
     * Copies the map's values in the map's iteration order. Any exception is logged and yields an
     * empty list instead.
     */
    fun getGameList(): ArrayList<Game> {
        val list = arrayListOf<Game>()

        try {
            val gameMap = AppHelpers.getGameMap()

            if (gameMap.map.isNotEmpty()) {
                for (entry in gameMap.map) {
                    list.add(entry.value)
                }
            }
            return list
        } catch (e: Exception) {
            LogUtils.logMessage("Could not get game list.")
            return arrayListOf()
        }
    }

    /**
     * Runs getGameList on the Default dispatcher so callers can suspend off the main thread.
     */
    suspend fun getGameListAsync() = withContext(Dispatchers.Default) {
        return@withContext getGameListAsyncBlock()
    }

    /**
     * Returns false only when contentFilter is false and contentFilterDisabled is true. With both
     * left at their defaults, the result is true.
     */
    fun isContentFilterEnabled(): Boolean = getBooleanSetting(AppHelpers.getSettings().app, "contentFilter", true) ||
            !getBooleanSetting(AppHelpers.getSettings().app, "contentFilterDisabled", false)

    /**
     * A missing path is always false. With at most one external files dir, or on API 30 and up,
     * any existing path passes. Otherwise the path must match one of the three prefixes or
     * substrings.
     */
    fun canAccessFile(path: File): Boolean {
        if (!path.exists()) return false
        val isScopedStorage = AlriRa.applicationContext!!.getExternalFilesDirs("").size > 1
        val needSpecialFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        return if (!isScopedStorage || needSpecialFiles) true
        else path.absolutePath.startsWith("/sdcard") ||
                path.absolutePath.contains("/storage/emulated/") ||
                path.absolutePath.contains("cyou.alrira.alrira")
    }

    fun showSnackbar(context: Context, view: View, message: Int) {
        val snack = Snackbar.make(view, message, Snackbar.LENGTH_LONG)

        // The snackbar's background takes the theme's accent colour and its text takes
        // colorPrimaryDark. Each is read from the raw data of the resolved attribute.
        val accentColorAttr = androidx.appcompat.R.attr.colorAccent
        val accentColor = TypedValue().apply {
            context.theme.resolveAttribute(accentColorAttr, this, true)
        }.data

        snack.view.setBackgroundColor(accentColor)

        val textColorAttr = androidx.appcompat.R.attr.colorPrimaryDark
        val textColor = TypedValue().apply {
            context.theme.resolveAttribute(textColorAttr, this, true)
        }.data

        snack.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(textColor)
        snack.show()
    }

    /**
     * The four RPG Maker types and renpy get the "provided" message with a plugin name. Every
     * other type gets the "required" message with EngineDetector's display name. The snackbar is
     * posted to the main looper, so callers may be on any thread, but the context must be a
     * MainActivity.
     */
    fun showPluginMessage(context: Context, type: String) {
        var action = "https://launcher.example"
        var message = ""

        when (type) {
            "rpgmxp"  -> {
                message = context.getString(R.string.plugin_provided, "RPG Maker Plugin")
            }

            "mkxp-z" -> {
                message = context.getString(R.string.plugin_provided, "RPG Maker Plugin")
            }

            "rpgmvx" -> {
                message = context.getString(R.string.plugin_provided, "RPG Maker Plugin")
            }

            "rpgmvxace" -> {
                message = context.getString(R.string.plugin_provided, "RPG Maker Plugin")
            }

            "renpy" -> {
                message = context.getString(R.string.plugin_provided, "Ren'Py Plugin")
            }

            else -> {
                message = context.getString(R.string.plugin_required, EngineDetector.getDisplayName(type))
            }
        }

        Handler(Looper.getMainLooper()).post {
            val snackbar = Snackbar.make(
                (context as MainActivity).window.decorView,
                message,
                Snackbar.LENGTH_LONG
            )
            snackbar.setAction(context.getString(R.string.learn_more)) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action)))
            }

            val accentColorAttr = androidx.appcompat.R.attr.colorAccent
            val accentColor = TypedValue().apply {
                context.theme.resolveAttribute(accentColorAttr, this, true)
            }.data

            snackbar.view.setBackgroundColor(accentColor)

            val textColorAttr = androidx.appcompat.R.attr.colorPrimaryDark
            val textColor = TypedValue().apply {
                context.theme.resolveAttribute(textColorAttr, this, true)
            }.data

            snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                .setTextColor(textColor)
            // The "learn more" action text gets the same colour as the message text.
            snackbar.view.findViewById<TextView?>(R.id.snackbar_action).setTextColor(textColor)
            snackbar.show()
        }
    }

    /** False when no activity takes the launch: no runtime for the game's type. */
    @JvmOverloads
    fun launchGame(context: Context, item: Game, extras: Bundle? = null, flags: Int? = null): Boolean {
        val intentData = buildLaunchIntent(context, item, extras, flags)

        // When another runtime is offered, this returns true as soon as the dialog is shown,
        // whatever the player picks. The positive button repoints the intent to that package, and
        // its startActivity is not wrapped in the catch below.
        if (intentData.runtimeInfo != null) {
            MaterialDialog(context).show {
                message(text = context.resources.getString(R.string.multiple_runtimes, intentData.runtimeInfo?.label ?: ""))
                positiveButton(R.string.multiple_runtimes_button) {
                    intentData.intent.setPackage(intentData.runtimeInfo?.packageName)
                    context.startActivity(intentData.intent)
                }
                negativeButton(R.string.cancel) {
                    it.dismiss()
                }
            }
        } else {
            try {
                context.startActivity(intentData.intent)
            } catch (e: Exception) {
                // No activity takes the action: no runtime for this type. This path requires the
                // context to be a MainActivity.
                e.printStackTrace()
                (context as MainActivity)
                    .navigateHome()
                return false
            }
        }
        return true
    }

    fun updateGameDb(context: Context) {
        // Both URLs pass through CatalogAPI.at, and both files land in the app's private files
        // dir. The download itself runs in updateGameDbBlock on the IO dispatcher.
        val dbUrl = URL(CatalogAPI.at("https://launcher.example/catalog/metadata.zip"))
        val dbDest = File("${context.filesDir.absolutePath}/metadata.zip")
        val lastUpdatedUrl = URL(CatalogAPI.at("https://launcher.example/catalog/last_updated"))
        val lastUpdatedDest = File("${context.filesDir.absolutePath}/catalog_last_updated")

        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
            updateGameDbBlock(dbUrl, dbDest, lastUpdatedDest, lastUpdatedUrl)
        }
    }

    /**
     * parseVersion sets Stable unless it finds an alpha, beta or rc marker.
     */
    enum class VersionType { Alpha, Beta, RC, Stable }

    /** Unpacks a .rga game into its folder and adds it to the library; the launcher then refreshes. */
    private suspend fun addGameBlock(
        context: Context,
        r: ZipFile,
        recyclerView: RecyclerView,
        isGameExist: Boolean,
        isGameInstalled: Boolean,
        launcher: LauncherActionTask
    ) {
        // If reading the game from the archive or unpacking it fails, a snackbar is shown on the
        // list and the map is left unchanged.
        val game = getGameAsync(r) ?: return showSnackbar(context, recyclerView, R.string.invalid_archive)
        if (!unrgaAsync(context, r, File(game.folder), null)) {
            return showSnackbar(context, recyclerView, R.string.invalid_archive)
        }
        val gameMap = AppHelpers.getGameMap()
        // The map is keyed by id, so an archive whose id is already present replaces that entry.
        // Saving happens before the launcher refresh, so the refresh sees the new game.
        gameMap.map[game.id] = game
        gameMap.save()
        launcher.invoke()
    }

    /** Posts a notification for each game of the library whose catalog entry has a newer version. */
    private fun checkGameUpdatesBlock(activity: MainActivity) {
        // associateBy keeps the last catalog entry for a repeated id. Games missing from the
        // catalog are skipped.
        val catalog = GameListLoader.loadGameEntries(activity).associateBy { it.id }
        for (game in AppHelpers.getGameMap().map.values) {
            val entry = catalog[game.id] ?: continue
            // Only the numbers are compared, and release type is ignored: "1.0b" and "1.0" both
            // give 1.0, so no notification is posted. An installed "1.9" (1.009) against a catalog
            // "1.10" (1.010) does post one.
            if (parseVersion(entry.version).version > parseVersion(game.version).version) {
                GameUpdateNotification(activity, entry).showNotification()
            }
        }
    }

    /** The shortcut's icon: the game's own icon file, or the app icon when it has none. */
    private fun createShortcutBlock(game: Game, context: Context): IconCompat {
        // An absolute icon path is used as is, and a relative one is resolved under the game
        // folder. A null icon resolves to the folder itself, which is not a file.
        val iconFile = File(game.icon ?: "").let { if (it.isAbsolute) it else File(game.folder, game.icon ?: "") }
        val bitmap = if (iconFile.isFile) BitmapFactory.decodeFile(iconFile.absolutePath) else null
        // decodeFile returns null for unreadable images, which also falls back to the app icon.
        return if (bitmap != null) IconCompat.createWithBitmap(bitmap) else IconCompat.createWithResource(context, R.drawable.icon)
    }

    private fun pinShortcut(context: Context, game: Game, icon: IconCompat?, intent: Intent) {
        val iconRef = Ref.ObjectRef<IconCompat>()
        // A null icon is replaced with the app icon before it is wrapped in the ref for
        // RuntimeTask.
        iconRef.element = icon ?: IconCompat.createWithResource(context, R.drawable.icon)
        RuntimeTask(context, game, iconRef, intent, 1).run()
    }

    private fun getGameListAsyncBlock(): ArrayList<Game> = getGameList()

}
