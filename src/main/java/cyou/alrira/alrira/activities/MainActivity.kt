/*
 * Hosts the launcher's single screen: it applies locale and theme, sends a first start to the
 * intro, and on later starts sets up the toolbar, navigation, lock screen, background update and
 * cache work, and incoming file intents. Four flags (normalMode, selectMode, lockedMode,
 * titleMode) hold which toolbar look is active; each setXToolbar method sets exactly one of them,
 * and onCreateOptionsMenu reads them to apply that look again after the menu is inflated. Menu
 * actions mostly look up the fragment shown by the navigation host and act only when it is a
 * LauncherFragment. Coroutines started through `scope` are cancelled in onDestroy together with
 * AlriRa.applicationScope, while the IO coroutines built inline are not tied to that job.
 */
package cyou.alrira.alrira.activities

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.NavController
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import androidx.navigation.findNavController
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

import app.AppHelpers
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.file.JoiFile
import cyou.alrira.alrira.fragments.ActionLauncherToLockScreen
import cyou.alrira.alrira.fragments.ActionSettingsToLockScreen
import cyou.alrira.alrira.fragments.LauncherFileCallback
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.fragments.filterName
import cyou.alrira.alrira.fragments.moveForward
import cyou.alrira.alrira.fragments.promptGameTitle
import cyou.alrira.alrira.fragments.searchGames
import cyou.alrira.alrira.fragments.setFilter
import cyou.alrira.alrira.fragments.sortGames
import cyou.alrira.alrira.fragments.SimpleGameEntry
import cyou.alrira.alrira.fragments.LockScreenFragment
import cyou.alrira.alrira.fragments.SettingsFragment
import cyou.alrira.alrira.html.HtmlRuntime
import cyou.alrira.alrira.services.ClearCacheService
import cyou.alrira.alrira.services.ClearCacheWorker
import cyou.alrira.alrira.services.UpdateService
import cyou.alrira.alrira.services.UpdateWorker
import cyou.alrira.alrira.utilities.AdUtils
import cyou.alrira.alrira.utilities.GameUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.LogUtils
import cyou.alrira.alrira.utilities.RuntimeManager

import cyou.alrira.commons.models.getBooleanSetting
import cyou.alrira.commons.models.getStringSetting
import dialogs.SafeDialog
import io.noties.markwon.Markwon
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import app.theme.ThemeApplier

import java.io.File
import java.util.Locale

import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod

import org.json.JSONArray

/**
 * The activity for the launcher screen; most of its behaviour runs through the lifecycle callbacks
 * and the options-menu dispatch in onOptionsItemSelected.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The parent job of `scope`; onDestroy cancels it, which also cancels the SWF launches and
     * intent handlers started through `scope`.
     */
    private val job = Job()
    /**
     * Runs on the main thread, so coroutines launched here may touch views; it is cancelled
     * through `job`, not by a lifecycle owner.
     */
    val scope = CoroutineScope(job + Dispatchers.Main)
    var toolbar: MaterialToolbar? = null
    /**
     * Assigned in onCreate after setContentView; showBannerAd reads it, so it must not run before
     * that point.
     */
    lateinit var mainBannerAdLay: RelativeLayout
    lateinit var navController: NavController
    /**
     * Always this same activity, set as the first step of onCreate; dialogs are built with it, so
     * reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var translatedActivity: MainActivity
    /**
     * Toolbar mode flags: the setXToolbar methods keep exactly one of these four true. A fresh
     * instance starts in normal mode.
     */
    var normalMode = true
    var selectMode = false
    var lockedMode = false
    var titleMode = false
    /**
     * Set by onPause and cleared by onResume; onCreate reads it to decide whether to start the
     * update and cache work.
     */
    var isPaused = false
    /**
     * Configuration store read once at construction; the About dialog lists its supportedEngines.
     */
    private val appInfo = AppHelpers.getConfigStore()
    /**
     * Snapshot of AlriRa.settings taken at construction; the lock-screen check in onCreate reads
     * its app map.
     */
    private val settings = AlriRa.settings
    /**
     * The last orientation and width in dp that onConfigurationChanged saw. Because the width
     * starts at 0, the first configuration change with any real width counts as a change.
     */
    var lastScreenWidthDp = 0
    var lastOrientation = Configuration.ORIENTATION_PORTRAIT
    /**
     * Built at construction and fed by onActivityResult below; the same instance is published as
     * AlriRa.joiFile in onCreate.
     */
    private val activityResultHandler = JoiFile(this)
    /**
     * These launchers are registered as property initializers because the Activity Result API
     * needs registration before the activity starts. Their callbacks are empty, so any result they
     * return is dropped here.
     */
    private val documentPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) {}
    private val getDir = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) {}
    /**
     * Public so that other code can request several permissions at once; the callback does nothing
     * with the granted map.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}

    /**
     * Goes to settings only from the launcher destination; from any other destination the call
     * does nothing, since that action starts at the launcher.
     */
    fun navigateHome() {
        if (navController.currentBackStackEntry?.destination?.id == R.id.launcherFragment) {
            navController.navigate(R.id.action_launcherFragment_to_settingsFragment, null)
        }
    }

    /**
     * Handles a tap on a game-update notification. It cancels the notification by the "id" extra
     * (0 when missing) and opens the first entry's "url" from the "links" JSON array in a viewer.
     * A missing or malformed "links" extra makes JSONArray throw, which the caller in onNewIntent
     * catches. The "version" extra is read but not used further.
     */
    private fun handleGameUpdateIntent(intent: Intent) {
        val id = intent.getIntExtra("id", 0)
        val version = intent.getStringExtra("version")
        val linksString = intent.getStringExtra("links")

        // The null tag matches the way the notification is cancelled by numeric id alone.
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.cancel(null, id)

        val jsonLinks = JSONArray(linksString)

        // With an empty array nothing opens, but the notification has already been cancelled.
        if (jsonLinks.length() > 0) {
            val downloadUrl = jsonLinks.getJSONObject(0).getString("url")
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(downloadUrl)
            startActivity(browserIntent)
        }
    }

    /**
     * Lists running services through the deprecated ActivityManager call and matches by fully
     * qualified class name; Int.MAX_VALUE asks for every service the system will report.
     */
    @Suppress("DEPRECATION")
    private fun isServiceRunning(service: Class<*>): Boolean =
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
            .any { it.service.className == service.name }

    /**
     * Within this class it is called only from onConfigurationChanged when orientation or width
     * changes.
     */
    private fun showBannerAd() {
        val pm = packageManager
        // Skips the banner when the system reports that the two named packages are signed with the
        // same certificate.
        if (pm.checkSignatures("cyou.alrira.alrira", "cyou.alrira.supporterkey") == PackageManager.SIGNATURE_MATCH) return // Supporter
        // While the lock screen is active no banner is loaded.
        if (lockedMode) return // PIN

        // Any failure to load the banner is swallowed, so the layout stays as it was.
        try {
            AdUtils.loadBanner(mainBannerAdLay)
        } catch (ex: Exception) {
        }
    }

    /**
     * True only when every permission in the list is granted; an empty list returns true. Every
     * permission is still checked after the first refusal.
     */
    private fun checkPermissions(permissions: List<String>): Boolean {
        var hasAllPermissions = true

        for (permission in permissions) {
            val permissionState = ContextCompat.checkSelfPermission(this, permission)
            hasAllPermissions = hasAllPermissions && permissionState == PackageManager.PERMISSION_GRANTED
        }

        return hasAllPermissions
    }

    /**
     * Returns true when the intent's data resolves to a file whose extension is "swf" in any case,
     * for example "GAME.SWF". Opening happens later in `scope`, so true means the launch was
     * started, not that it finished.
     */
    private fun launchSwf(intent: Intent): Boolean {
        val intentData = intent.data
        if (intentData != null) {
            // A Uri that cannot be mapped to a real path counts as "not an SWF" instead of failing
            // the caller.
            val file: File? = try {
                File(GameUtils.getRealPathFromUri(this, intentData))
            } catch (ignored: Exception) {
                null
            }

            if (file != null) {
                Log.d("File", file.absolutePath)
                val fileExt = file.extension
                // The extension is lowercased in the default locale before the comparison.
                if (fileExt.lowercase(Locale.getDefault()).contentEquals("swf")) {
                    Log.d("AlriRa", "SWF File")
                    // Launched on the main-thread scope, so onDestroy's job.cancel also cancels a
                    // launch still pending.
                    scope.launch {
                        openSwf(file)
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * Restores the plain launcher look: no up arrow, the app name as title, and every menu item
     * visible. It returns early while there is no toolbar, for example before onCreate has set it,
     * and in that case the mode flags are left unchanged.
     */
    fun setNormalToolbar() {
        val toolbar = toolbar ?: return

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setHomeButtonEnabled(false)
            supportActionBar!!.setTitle(getString(R.string.app_name))
        }
        title = getString(R.string.app_name)
        // Visibility is set on every item of the toolbar's own menu, so items hidden by the other
        // modes come back.
        for (i in 0 until toolbar.menu.size()) {
            toolbar.menu.getItem(i).isVisible = true
        }
        normalMode = true
        selectMode = false
        lockedMode = false
        titleMode = false
    }

    /**
     * Hides every menu item so that nothing but the title is reachable while the lock screen is
     * shown.
     */
    fun setLockedToolbar() {
        toolbar ?: return

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setHomeButtonEnabled(false)
        }
        title = getString(R.string.app_name)
        for (i in 0 until toolbar!!.menu.size()) {
            toolbar!!.menu.getItem(i).isVisible = false
        }
        normalMode = false
        selectMode = false
        lockedMode = true
        titleMode = false
    }

    /**
     * Shows the up arrow with the "titles" string on both the action bar and the toolbar, while
     * the window title is "select a game"; all menu items are hidden.
     */
    fun setTitleToolbar() {
        val toolbar = toolbar ?: return

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setTitle(getString(R.string.titles))
        }
        title = getString(R.string.select_a_game)
        for (i in 0 until toolbar.menu.size()) {
            toolbar.menu.getItem(i).isVisible = false
        }
        // Set on the toolbar directly as well as through supportActionBar, so the title shows even
        // when no action bar is attached.
        toolbar.title = getString(R.string.titles)
        normalMode = false
        selectMode = false
        lockedMode = false
        titleMode = true
    }

    /**
     * Like setTitleToolbar but keeps the action bar title as it was; only the window title
     * changes.
     */
    fun setSelectToolbar() {
        val toolbar = toolbar ?: return

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        title = getString(R.string.select_a_game)
        for (i in 0 until toolbar.menu.size()) {
            toolbar.menu.getItem(i).isVisible = false
        }
        normalMode = false
        selectMode = true
        lockedMode = false
        titleMode = false
    }

    /**
     * JoiFile gets the result before super, which then still dispatches it to fragments and
     * registered launchers as usual.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        activityResultHandler.onActivityResult(requestCode, resultCode, intent)
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Runs for configuration changes the activity handles itself. It applies the system language
     * and the theme again, then reloads the banner only when the orientation or width in dp
     * changed. For example, turning a phone from portrait at 411dp to landscape at 891dp reloads
     * it, while a change of language alone does not.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the language part of the system locale is used, so a system region such as pt-BR
        // becomes a plain "pt" locale.
        val locale = Locale(Resources.getSystem().configuration.locale.language)
        val config = Configuration(resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        // The third argument is false here, while onCreate passes AlriRa.isLeanback.
        ThemeApplier.applyTheme(translatedActivity, AlriRa.settings.themeConfig, false)
        val newOrientation = newConfig.orientation
        // Both values are stored before the banner loads, so a repeat event with the same size
        // does not reload it.
        if (newOrientation != lastOrientation || newConfig.screenWidthDp != lastScreenWidthDp) {
            lastOrientation = newOrientation
            lastScreenWidthDp = newConfig.screenWidthDp
            showBannerAd()
        }
    }


    /**
     * The order matters: locale, theme and the back callback come before super.onCreate, since the
     * theme must be set before any view is inflated; the intro check returns before any view is
     * set up. Afterwards it wires the toolbar and navigation, picks the lock-screen or normal
     * mode, handles the launching intent, shows About after a version change, and starts update
     * and cache work.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Set first because the theme call below and later dialogs take this field rather than
        // `this`.
        translatedActivity = this
        // Language translation
        val locale = Locale(Resources.getSystem().configuration.locale.language)
        val config = Configuration(resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        // Set Theme
        ThemeApplier.applyTheme(translatedActivity, AlriRa.settings.themeConfig, AlriRa.isLeanback)
        // Back Button
        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                // navigateUp returns false at the start destination, and only then does Back close
                // the activity.
                override fun handleOnBackPressed() {
                    if (!navController.navigateUp()) {
                        finish()
                    }
                }
            }
        )
        // Styling
        val typedValue = TypedValue()
        // The theme attribute's raw data is stored as the storage version, so the value comes from
        // the theme that applyTheme just set.
        theme.resolveAttribute(R.attr.dataDirActivityStorageVersion, typedValue, true)
        AlriRa.storageVersion = typedValue.data
        // JoiFile
        super.onCreate(savedInstanceState)
        // Until the intro is done (intro.json), a start shows it instead; its Done opens this screen again.
        if (!cyou.alrira.alrira.models.IntroLoader.load().done) {
            startActivity(Intent(this, IntroActivity::class.java))
            finish()
            return
        }
        // This is assigned after super.onCreate, so anything that reads AlriRa.joiFile during
        // restored fragment creation still sees the previous value.
        AlriRa.joiFile = activityResultHandler
        // Set Content View
        setContentView(R.layout.activity_main)
        val appBarLayout = findViewById<RelativeLayout>(R.id.appbar)
        // Set Title Bar
        toolbar = findViewById(R.id.toolbar)
        mainBannerAdLay = findViewById(R.id.mainBannerAdLay)
        // Set old ActionBar
        setSupportActionBar(toolbar)

        // Game Launcher Navigator
        navController = findNavController(R.id.nav_host_fragment)

        // Lockscreen
        if (getBooleanSetting(settings.app, "lockscreen", false)
            && !AlriRa.initialized
        ) {
            // The lock screen is shown only when the "lockscreen" setting is on and
            // AlriRa.initialized is still false.
            try {
                // The action taken depends on the fragment now on screen, because each source
                // destination has its own navigation action to the lock screen.
                val fragment = supportFragmentManager.getCurrentFragment()
                val directions: NavDirections? = when (fragment) {
                    is LauncherFragment -> {
                        ActionLauncherToLockScreen()
                    }

                    is SettingsFragment -> {
                        ActionSettingsToLockScreen(false)
                    }

                    is LockScreenFragment -> {
                        // Already on the lock screen, so no navigation is made, but the locked
                        // toolbar is still applied below.
                        null
                    }

                    else -> {
                        // Any other destination uses the global action, which works from anywhere
                        // in the graph.
                        ActionOnlyNavDirections(R.id.action_global_lockScreenFragment)
                    }
                }

                if (directions != null) {
                    navController.navigate(directions)
                }
                // If navigate throws, this line is skipped and the instance keeps its default
                // normal-mode flags.
                setLockedToolbar()
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        } else {
            setNormalToolbar()
        }

        // Runs on a standalone IO scope that onDestroy does not cancel; errors are only printed.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }) {
            onCreateTask(this@MainActivity)
        }

        // A launch intent is tried first as an SWF file; otherwise, when not locked, its data Uri
        // goes to the folder flow.
        if (intent != null) {
            // In locked mode a non-SWF Uri is not handled at all, while an SWF still opens.
            if (!launchSwf(intent)) {
                if (!lockedMode) {
                    val data = getIntent().data
                    if (data != null) {
                        var folder: Fragment? = null

                        // onCreateResult may hand back a fragment through the callback; `folder`
                        // stays null if it never does.
                        scope.launch {
                            onCreateResult(this@MainActivity) {
                                folder = it
                            }
                        }.invokeOnCompletion {
                            // The completion handler runs whether the coroutine finished normally
                            // or was cancelled, so handleIntentData may receive a null folder.
                            handleIntentData(data, folder)
                        }
                    }
                }
            }
        }

        // A failure to set up the HTML runtime is printed and start-up goes on.
        try {
            // No notification channels are set up here: each notification makes its own channel.
            HtmlRuntime.initialize()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

        // Show About dialog if the app has just been updated to new version
        run versionCheck@{
            // A version.json whose code is at least VERSION_CODE skips the dialog. When the file
            // is missing or holds an older code, for example 120500, the current code and name are
            // written and About is shown, so it appears once per new version.
            try {
                // The file lives in internal storage, so it is removed together with the app data.
                val versionFile = File(this.filesDir.absolutePath + "/version.json")
                if (versionFile.exists()) {
                    val versionJsonString = versionFile.readText(Charsets.UTF_8)
                    val versionJson = Json.decodeFromString(AppVersion.serializer(), versionJsonString)

                    // Fields missing from the JSON decode to AppVersion's defaults, so a file
                    // without "code" reads as 0 and counts as older.
                    if (versionJson.code >= VERSION_CODE) {
                        return@versionCheck
                    }
                }

                val appVersion = AppVersion(VERSION_CODE, VERSION_NAME)

                // Written before the dialog is shown, so a failure while showing does not make it
                // appear again on the next start.
                versionFile.writeText(Json.encodeToString(AppVersion.serializer(), appVersion), Charsets.UTF_8)

                // Read, decode and write errors go to LogUtils, and start-up goes on.
                showAboutDialog()
            } catch (ex: java.lang.Exception) {
                val stackTrace = Log.getStackTraceString(ex)
                LogUtils.logMessage(stackTrace)
            }
        }

        // Update and cache service
        try {
            // Update work starts only when no UpdateService is running, the activity is not
            // paused, and both content-filter conditions below hold.
            var update = true

            update = update && !isServiceRunning(UpdateService::class.java)
            update = update && !isPaused
            // This holds only when "contentFilter" is false and "contentFilterDisabled" is true.
            // With the defaults (true and false) the inner expression is true, so no update
            // starts.
            update = update && !(getBooleanSetting(AlriRa.settings.app, "contentFilter", true) || !getBooleanSetting(AlriRa.settings.app, "contentFilterDisabled", false))

            if (update) {
                // From API 31 the work goes through WorkManager with a tag; from API 26 to 30 a
                // foreground service starts; below 26 a plain service. For example, on API 29
                // startForegroundService is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val builder = OneTimeWorkRequestBuilder<UpdateWorker>()
                    builder.addTag("UpdateWorker")
                    val request = builder.build()

                    WorkManager.getInstance(this).enqueue(request)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val updateIntent = Intent(this, UpdateService::class.java)
                    startForegroundService(updateIntent)
                } else {
                    val updateIntent = Intent(this, UpdateService::class.java)
                    startService(updateIntent)
                }
            }

            // Posts a notification for each library game whose catalog entry has a newer version.
            LauncherUtils.checkGameUpdates(this)

            // The same three-way split by API level as the update work, guarded only by a running
            // ClearCacheService and the paused flag.
            if (!isServiceRunning(ClearCacheService::class.java)
                && !isPaused
            ) {
                Log.d("MainActivity", "Clearing app cache")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val builder = OneTimeWorkRequestBuilder<ClearCacheWorker>()
                    builder.addTag("ClearCacheWorker")
                    val request = builder.build()

                    WorkManager.getInstance(this).enqueue(request)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val clearCacheIntent = Intent(this, ClearCacheService::class.java)
                    startForegroundService(clearCacheIntent)
                } else {
                    val clearCacheIntent = Intent(this, ClearCacheService::class.java)
                    startService(clearCacheIntent)
                }
            }
        } catch (e: Exception) {
        }

        // Installed runtimes are only logged here.
        val runtimes = RuntimeManager(this).getInstalledRuntimes()

        for (runtime in runtimes) {
            Log.d("RuntimeManager", "Found: $runtime")
        }
    }

    /**
     * Inflating resets item visibility from the XML, so the current mode's setXToolbar is run
     * again to hide or show items. The title and icon of each item and first-level submenu item
     * are then coloured with the theme's colorOnSurface.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        // When no flag is set, no mode is applied again and items keep their inflated visibility.
        if (normalMode) {
            setNormalToolbar()
        } else if (selectMode) {
            setSelectToolbar()
        } else if (lockedMode) {
            setLockedToolbar()
        } else if (titleMode) {
            setTitleToolbar()
        }

        // Any error while tinting is swallowed, which can leave the menu partly tinted.
        try {
            // Force tint menu items
            val tv = TypedValue()
            // With resolveRefs true, tv.data holds the resolved colour integer.
            theme.resolveAttribute(R.attr.colorOnSurface, tv, true)

            val textColor: Int = tv.data

            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)

                // Handle title
                val s = SpannableString(menu.getItem(i).title.toString())
                // The span covers the whole title, so the colour applies even where the menu's own
                // text style sets another.
                s.setSpan(ForegroundColorSpan(textColor), 0, s.length, 0)
                item.title = s

                // Handle icon
                val drawable = item.icon
                // Items without an icon are skipped by the safe call.
                drawable?.setTint(textColor)

                // Handle SubMenu
                if (item.hasSubMenu()) {
                    // Only one level of nesting is tinted; sub-submenus keep their default
                    // colours.
                    val subMenu = item.subMenu
                    if (subMenu != null) {
                        for (j in 0 until subMenu.size()) {
                            val subMenuItem = subMenu.getItem(j)

                            // Handle sub menu title
                            val ss =
                                SpannableString(subMenuItem.title.toString())
                            ss.setSpan(ForegroundColorSpan(textColor), 0, ss.length, 0)
                            subMenuItem.title = ss

                            // Handle sub menu icon
                            val subMenuItemDrawable = subMenuItem.icon
                            subMenuItemDrawable?.setTint(textColor)
                        }
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
        }

        // Returning super's value lets the framework decide whether the menu is displayed.
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * finishAffinity closes the other activities in this task with it, and cancelling `job` stops
     * pending work in `scope`.
     */
    override fun onDestroy() {
        finishAffinity()
        // Also reached when onCreate returned early for the intro, since the activity is still
        // destroyed.
        job.cancel()
        // AlriRa.applicationScope must be non-null here, or onDestroy throws before
        // super.onDestroy.
        AlriRa.applicationScope!!.cancel()
        super.onDestroy()
    }

    /**
     * New intents are ignored in locked mode. A game-update action is handled on its own and
     * returns; other intents try the SWF path and then pass any data Uri to the folder flow.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (!lockedMode && intent != null) {
            // The third argument is ignoreCase, so the action must match GAME_UPDATE_ACTION
            // exactly, case included.
            if (GAME_UPDATE_ACTION.equals(intent.action, false)) {
                try {
                    // Exceptions, such as a missing or bad "links" extra, are swallowed so that a
                    // broken notification intent does nothing.
                    handleGameUpdateIntent(intent)
                } catch (ignored: java.lang.Exception) {
                }
                return
            }

            val data = intent.data
            launchSwf(intent)

            if (data != null) {
                var folder: Fragment? = null

                // Same pattern as in onCreate: `folder` is filled by the callback if
                // onNewIntentTask supplies one, and handleIntentData runs on completion, even
                // after cancellation.
                scope.launch {
                    onNewIntentTask(this@MainActivity) {
                        folder = it
                    }
                }.invokeOnCompletion {
                    handleIntentData(data, folder)
                }
            }
        }
    }

    /**
     * Every handled branch returns true to consume the event; unknown ids fall through to super.
     * Most library actions first check that the shown fragment is a LauncherFragment and otherwise
     * do nothing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // The up arrow shown by the select and title modes leads here.
            android.R.id.home -> {
                navController.navigateUp()
                true
            }

            R.id.about -> {
                showAboutDialog()

                // Log setup runs on a detached IO scope, so it keeps running after the dialog
                // closes or the activity ends.
                CoroutineScope(Dispatchers.IO).launch {
                    initLogTask()
                }

                true
            }

            // Builds two zip parameter sets: one encrypted with standard ZIP encryption and no
            // compression (STORE), one unencrypted with fast DEFLATE. Neither keeps the root
            // folder in its entry paths. createBackup receives both, and restoreBackup the
            // password only.
            R.id.export -> {
                // Encrypted, uncompressed parameters; the name marks them as the static set.
                val zipParametersStatic = ZipParameters()
                zipParametersStatic.setEncryptFiles(true)
                zipParametersStatic.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD)
                zipParametersStatic.compressionMethod =
                    CompressionMethod.STORE
                zipParametersStatic.setIncludeRootFolder(false)

                // Unencrypted, fast-compressed parameters for the rest of the backup content.
                val zipParameters = ZipParameters()
                zipParameters.setEncryptFiles(false)
                zipParameters.compressionMethod =
                    CompressionMethod.DEFLATE
                zipParameters.compressionLevel =
                    CompressionLevel.FAST
                zipParameters.setIncludeRootFolder(false)

                val savePassword = "BACKUP_PASSWORD".toCharArray()

                // A progress dialog with an indeterminate bar and a text line, not cancelable; it
                // is built here but left for createBackup or restoreBackup to show and update.
                val dialog = SafeDialog(
                    translatedActivity
                ).apply {
                    cancelable(false)
                    customView(R.layout.dialog_progress)
                }

                // Both views are read from the custom layout and handed to the backup and restore
                // calls.
                val indeterminateProgress = dialog.getCustomView()
                    .findViewById<LinearProgressIndicator>(R.id.indeterminate_progress)
                indeterminateProgress.setIndeterminate(true)
                val progress = dialog.getCustomView()
                    .findViewById<AppCompatTextView>(R.id.progress_text)

                // The first dialog: its positive button backs up and its negative button restores,
                // each with the same progress dialog.
                val builder = SafeDialog(
                    translatedActivity
                ).apply {
                    title(R.string.backup_and_restore)
                    message(R.string.backup_and_restore_message)
                    positiveButton(R.string.backup) {
                        createBackup(dialog, progress, zipParameters, zipParametersStatic, savePassword)
                    }
                    negativeButton(R.string.restore) {
                        restoreBackup(dialog, progress, savePassword)
                    }
                }
                builder.show()
                true
            }

            // Opens the sort and search dialog for the launcher. Title suggestions, filter choice
            // and sort choice are set up here, then confirm sorts and search searches, each
            // closing the dialog first and passing a progress dialog with its text hidden.
            R.id.sort -> {
                val fragment = supportFragmentManager.getCurrentFragment()

                if (fragment is LauncherFragment) {
                    val dialog = MaterialDialog(fragment.requireContext())
                    dialog.customView(R.layout.dialog_sort)
                    val dialogView = dialog.getCustomView()

                    val searchButton = dialogView.findViewById<MaterialButton>(R.id.search_btn)
                    val confirmButton = dialogView.findViewById<MaterialButton>(R.id.confirm_btn)
                    val sortTypeButton = dialogView.findViewById<MaterialButton>(R.id.sort_type)
                    val filterButton = dialogView.findViewById<MaterialButton>(R.id.filter_type)
                    val deleteIgnoreCheckbox =
                        dialogView.findViewById<MaterialCheckBox>(R.id.case_sensitive)
                    val titleToSearchInput = dialogView.findViewById<TextInputLayout>(R.id.txtSearch)

                    val searchDialog: MaterialDialog
                    // A progress dialog used while sorting or searching, with its text line
                    // hidden.
                    searchDialog = SafeDialog(fragment.requireContext()).customView(R.layout.dialog_progress)

                    searchDialog.getCustomView().findViewById<MaterialTextView>(R.id.progress_text)
                        .visibility = View.GONE

                    // Suggest game titles while typing
                    val titles = fragment.adapter.visibleGames.toList().map { it.title }
                    // The suggestions are a snapshot of the titles visible when the dialog opens;
                    // later changes to the library do not update them.
                    val titleAdapter = ArrayAdapter(fragment.requireContext(), R.layout.item_dropdown, titles)
                    (titleToSearchInput.editText as? AutoCompleteTextView)?.setAdapter(titleAdapter)

                    // Picking a filter applies it to the fragment at once by index and refreshes
                    // the button label, separate from the confirm button.
                    val filters = fragment.requireContext().resources.getStringArray(R.array.filter_values)
                    // The filter button shows the fragment's current filter name, and is refreshed
                    // after each pick.
                    val updateFilterButton = {
                        filterButton.text = fragment.filterName
                    }
                    updateFilterButton()
                    filterButton.setOnClickListener {
                        MaterialDialog(fragment.requireContext()).show {
                            listItems(items = filters.toList()) { _, index, _ ->
                                fragment.setFilter(index)
                                updateFilterButton()
                            }
                        }
                    }

                    // The saved "sort" setting defaults to the first entry of sort_mode_values.
                    val sortValues = dialog.context.resources.getStringArray(R.array.sort_mode_values).toList()
                    // initialSelection is indexOf(sortMode), so a saved value missing from the
                    // list gives -1 and no preselected row.
                    val sortMode = getStringSetting(AlriRa.settings.app, "sort", sortValues[0])

                    sortTypeButton.text = sortMode

                    sortTypeButton.setOnClickListener {
                        MaterialDialog(fragment.requireContext()).show {
                            listItemsSingleChoice(
                                items = sortValues,
                                initialSelection = sortValues.indexOf(sortMode)
                            ) { _, _, text ->
                                sortTypeButton.text = text
                            }
                        }
                    }

                    // Sorting is applied only when confirm is pressed, not when a sort choice is
                    // picked.
                    confirmButton.setOnClickListener {
                        dialog.dismiss()
                        // The index comes from the button's text: the last label picked, or the
                        // saved setting. For example, a saved value not in sort_mode_values gives
                        // -1.
                        fragment.sortGames(sortValues.indexOf(sortTypeButton.text.toString()), searchDialog)
                    }

                    // Passes the typed text and the checkbox state to searchGames.
                    searchButton.setOnClickListener {
                        dialog.dismiss()
                        fragment.searchGames(
                            titleToSearchInput.editText?.text.toString(),
                            deleteIgnoreCheckbox.isChecked,
                            searchDialog
                        )
                    }
                    dialog.show()
                }
                true
            }

            // Renders the bundled documentation.md with Markwon into the dialog's text view.
            R.id.documentation -> {
                val dialog = SafeDialog(translatedActivity).customView(R.layout.dialog_documentation)
                val documentationText = dialog.getCustomView().findViewById<TextView>(R.id.documentation_text)
                val markwon = Markwon.create(this)
                // If the asset cannot be read, the trace is printed and the dialog still shows
                // with an empty text view.
                try {
                    val stream = assets.open("documentation.md")
                    markwon.setMarkdown(documentationText, stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }
                dialog.show()
                true
            }

            // Navigates to the select screen only from the launcher, but switches to select mode
            // in every case.
            R.id.select_game -> {
                val args = bundleOf()
                if (navController.currentBackStackEntry?.destination?.id == R.id.launcherFragment) {
                    navController.navigate(R.id.action_launcherFragment_to_selectFragment, args)
                }

                setSelectToolbar()

                true
            }

            // Asks before reloading the library. The fragment's gameEntry is reset as soon as the
            // dialog opens, even if the user then cancels.
            R.id.refresh -> {
                val fragment = supportFragmentManager.getCurrentFragment()
                // isAdded and !isDetached make sure requireContext below does not throw.
                if (fragment is LauncherFragment && fragment.isAdded && !fragment.isDetached) {
                    fragment.gameEntry = SimpleGameEntry()

                    val builder = SafeDialog(fragment.requireContext())
                    with(builder) {
                        cancelable(false)
                        message(R.string.reload_library)
                        positiveButton(R.string.ok) {
                            // OK clears the loaded list and calls moveForward to build it again.
                            fragment.games!!.clear()
                            fragment.moveForward()
                        }
                        negativeButton(R.string.cancel) {}
                    }
                    builder.show()
                }
                true
            }

            // Imports a game from an archive. The fragment's temporary path and title are cleared
            // first, and the chooser starts in the "defFolder" setting or, without one, at the
            // external storage root.
            R.id.importGame -> {
                val fragment = supportFragmentManager.getCurrentFragment()
                if (fragment is LauncherFragment) {

                    // Game path
                    fragment.tempPath = ""
                    // Game title
                    fragment.tempTitle = ""

                    try {
                        // Only these extensions are offered, compared in lower case; folders stay
                        // visible so the user can browse.
                        val allowedExtensions = listOf(
                            "zip",
                            "rar",
                            "7z",
                            "tar",
                            "gz",
                            "xz",
                            "bz2"
                        )

                        // Folders pass the filter so they can be opened; files must have one of
                        // the listed extensions.
                        val filesFilter: (File) -> Boolean = { file ->
                            file.isDirectory || allowedExtensions.contains(file.extension.lowercase())
                        }

                        val builder: MaterialDialog =
                            SafeDialog(fragment.requireContext())
                                .title(R.string.choose_game_title)
                                .negativeButton(R.string.cancel) {}
                                .positiveButton(R.string.ok)
                        // The "defFolder" setting, falling back to the external storage root path.
                        val exDir: File =
                            File(
                                getStringSetting(
                                    AlriRa.settings.app,
                                    "defFolder",
                                    Environment.getExternalStorageDirectory().absolutePath
                                )
                            )

                        // The chosen file goes to LauncherFileCallback with mode 1, together with
                        // the dialog so the callback can act on it.
                        builder.fileChooser(
                            context = fragment.requireContext(),
                            initialDirectory = exDir,
                            filter = filesFilter
                        ) { _, file ->
                            LauncherFileCallback(fragment, 1).invoke(builder, file)
                        }
                        builder.show()
                    } catch (ex: java.lang.Exception) {
                        LogUtils.logMessage("Launcher : " + Log.getStackTraceString(ex))
                    }
                }
                true
            }

            // Adds a game from an existing folder: folders only, the same start directory, then
            // the path is kept and the title prompt opens.
            R.id.addGame -> {
                val fragment = supportFragmentManager.getCurrentFragment()
                if (fragment is LauncherFragment) {
                    try {
                        // Only folders pass, so files are hidden.
                        val filesFilter: (File) -> Boolean = { file -> file.isDirectory }

                        val builder: MaterialDialog =
                            SafeDialog(fragment.requireContext())
                                .title(R.string.choose_game_title)
                                .negativeButton(R.string.cancel) {}
                                .positiveButton(R.string.ok)
                        val exDir: File =
                            File(
                                getStringSetting(
                                    AlriRa.settings.app,
                                    "defFolder",
                                    Environment.getExternalStorageDirectory().absolutePath
                                )
                            )

                        // A folder chooser: tapping a folder opens and selects it, OK hands it on.
                        builder.folderChooser(
                            context = fragment.requireContext(),
                            initialDirectory = exDir,
                            filter = filesFilter
                        ) { _, file ->
                            builder.dismiss()
                            // The path is stored before promptGameTitle, which runs after the
                            // dialog is dismissed.
                            fragment.tempPath = file.absolutePath
                            fragment.promptGameTitle(file)
                        }
                        builder.show()
                    } catch (ex: java.lang.Exception) {
                        LogUtils.logMessage("Launcher : " + Log.getStackTraceString(ex))
                    }
                }
                true
            }

            // Like importGame but only .zip files are offered, and the choice goes to
            // LauncherFileCallback with mode 0.
            R.id.importFromZip -> {
                val fragment = supportFragmentManager.getCurrentFragment()
                if (fragment is LauncherFragment) {
                    try {
                        // Folders and files whose extension lowercases to "zip" pass.
                        val filesFilter: (File) -> Boolean = { file ->
                            file.isDirectory || file.extension.lowercase() == "zip"
                        }

                        val builder: MaterialDialog =
                            SafeDialog(fragment.requireContext())
                                .title(R.string.choose_game_title)
                                .negativeButton(R.string.cancel) {}
                                .positiveButton(R.string.ok)
                        val exDir: File =
                            File(
                                getStringSetting(
                                    AlriRa.settings.app,
                                    "defFolder",
                                    Environment.getExternalStorageDirectory().absolutePath
                                )
                            )

                        builder.fileChooser(
                            context = fragment.requireContext(),
                            initialDirectory = exDir,
                            filter = filesFilter
                        ) { _, file ->
                            LauncherFileCallback(fragment, 0).invoke(builder, file)
                        }
                        builder.show()
                    } catch (ex: java.lang.Exception) {
                        LogUtils.logMessage("Launcher : " + Log.getStackTraceString(ex))
                    }
                }
                true
            }

            // Opens the catalog as a separate activity.
            R.id.catalog -> {
                startActivity(Intent(this, CatalogActivity::class.java))
                true
            }

            // Runs watchAdTask on a detached IO scope; errors are only printed.
            R.id.watchAd -> {
                CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable ->
                    throwable.printStackTrace()
                }) {
                    watchAdTask()
                }.invokeOnCompletion {
                    // invokeOnCompletion runs after the task ends, whether it finished or threw,
                    // on the thread that completed the job, which need not be the main thread.
                    onWatchAdFinished()
                }
                true
            }

            // The checked state means "animations off": it is flipped here and passed on, and
            // onPrepareOptionsMenu sets it from the saved setting.
            R.id.adaptivelayout -> {
                // The flip happens before the fragment check, so the mark changes even when the
                // launcher is not shown.
                item.setChecked(!item.isChecked)

                val fragment = supportFragmentManager.getCurrentFragment()
                if (fragment is LauncherFragment) {
                    fragment.disableAnimations(item.isChecked)
                }
                true
            }

            // The three layout items each pass a fixed LayoutMode to the launcher fragment's
            // refreshLayout.
            R.id.gridIconsLarge -> {
                val fragment = supportFragmentManager.getCurrentFragment()

                if (fragment is LauncherFragment) {
                    fragment.refreshLayout(LauncherFragment.LayoutMode.GridLarge)
                }
                true
            }

            R.id.gridIconsSmall -> {
                val fragment = supportFragmentManager.getCurrentFragment()

                if (fragment is LauncherFragment) {
                    fragment.refreshLayout(LauncherFragment.LayoutMode.GridSmall)
                }
                true
            }

            R.id.libraryList -> {
                val fragment = supportFragmentManager.getCurrentFragment()

                if (fragment is LauncherFragment) {
                    fragment.refreshLayout(LauncherFragment.LayoutMode.List)
                }
                true
            }

            // Same guard as navigateHome: settings opens only from the launcher destination.
            R.id.settings -> {
                if (navController.currentBackStackEntry?.destination?.id == R.id.launcherFragment) {
                    navController.navigate(R.id.action_launcherFragment_to_settingsFragment, null)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Only the paused flag is kept; onCreate reads it before starting background work.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    /**
     * Before each menu display, syncs the layout-animation item, at top level and one submenu
     * level down, with the saved setting. For example, "layoutAnimations" true gives an unchecked
     * item.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Update menu states if possible

        if (menu != null) {
            for (index in 0 until menu.size()) {
                val item = menu.getItem(index)

                // Layout animations flag
                if (item.itemId == R.id.adaptivelayout) {
                    // Inverted, because the item means animations are disabled.
                    item.setChecked(!getBooleanSetting(AlriRa.settings.app, "layoutAnimations", true))
                }

                // The item may sit inside a submenu, so the first level of submenus is searched
                // too.
                if (item.hasSubMenu()) {
                    val subMenu = item.subMenu
                    if (subMenu != null) {
                        for (subIndex in 0 until subMenu.size()) {
                            val subItem = subMenu.getItem(subIndex)

                            // Layout animations flag
                            if (subItem.itemId == R.id.adaptivelayout) {
                                subItem.setChecked(!getBooleanSetting(AlriRa.settings.app, "layoutAnimations", true))
                            }
                        }
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Cleared on each resume, so the flag is true only between onPause and onResume.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    /**
     * Fills the About dialog with the version name, the supported engines joined with ", " and
     * link buttons, then shows it. It is called from the version check in onCreate and from the
     * about menu item.
     */
    private fun showAboutDialog() {
        val dialog = SafeDialog(translatedActivity).customView(R.layout.dialog_about)
        val dialogView = dialog.getCustomView()

        // Views
        val txtVersion = dialogView.findViewById<MaterialTextView>(R.id.txt_playerversion)
        val txtRuntimes = dialogView.findViewById<MaterialTextView>(R.id.txt_runtimes)
        val txtMoreInfo = dialogView.findViewById<MaterialTextView>(R.id.txt_moreinfo)
        val imageTwitter = dialogView.findViewById<AppCompatImageButton>(R.id.img_twitter)
        val imageWebsite = dialogView.findViewById<AppCompatImageButton>(R.id.img_website)
        val imageDiscord = dialogView.findViewById<AppCompatImageButton>(R.id.img_discord)
        val btnLicenses = dialogView.findViewById<MaterialButton>(R.id.btn_licens)

        // VERSION_NAME is inserted into the playerversion format string.
        txtVersion.text = getString(R.string.playerversion, VERSION_NAME)
        // For example, engines A and B give the text "A, B" inside the runtimes string.
        txtRuntimes.text = resources.getString(
            R.string.runtimes,
            appInfo.supportedEngines.joinToString(
                ", "
            )
        )

        // Display more info link
        val lang = Locale.getDefault().language

        // The more-info line is shown only when the default locale's language is Vietnamese or
        // Russian; otherwise it keeps the layout's visibility.
        if (lang == "vi" || lang == "ru") {
            txtMoreInfo.visibility = View.VISIBLE
            txtMoreInfo.setText(R.string.more_info)
        }

        // Each image button opens a fixed web address with ACTION_VIEW; with no app able to handle
        // it, startActivity throws.
        imageTwitter.setOnClickListener {
            val urlIntent =
                Intent(Intent.ACTION_VIEW, "https://social.example/app".toUri())
            startActivity(urlIntent)
        }

        imageDiscord.setOnClickListener {
            val urlIntent = Intent(
                Intent.ACTION_VIEW, "https://chat.example/invite".toUri()
            )
            startActivity(urlIntent)
        }

        imageWebsite.setOnClickListener {
            val urlIntent =
                Intent(Intent.ACTION_VIEW, "https://www.app.example".toUri())
            startActivity(urlIntent)
        }

        // Licenses open in their own activity.
        btnLicenses.setOnClickListener {
            startActivity(Intent(this, LicensesActivity::class.java))
        }

        dialog.show()
    }

    /**
     * Opens this app's system details page. NEW_TASK lets it start from any context, and an
     * exception from a missing settings screen is ignored.
     */
    fun openAppSettings() {
        val i = Intent()
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        i.addCategory(Intent.CATEGORY_DEFAULT)
        i.setData(Uri.parse("package:" + packageName))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // If no activity handles the intent, the exception is dropped and nothing happens.
        try {
            startActivity(i)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Asks for file access with a dialog that cannot be cancelled; declining closes the whole task
     * through finishAffinity. On TV (leanback) below API 33 only the app details page is offered;
     * elsewhere it tries the all-files-access screens first.
     */
    fun showStoragePermissionDialog() {
        // TIRAMISU is API 33, so this branch covers TV devices up to Android 12L.
        if (AlriRa.isLeanback && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            val dialogLeanback = MaterialDialog(this).apply {
                message(R.string.grant_access_files_prompt_leanback)
                positiveButton(R.string.grant_access) {
                    openAppSettings()
                }
                negativeButton(R.string.no_permission_prompt_disagree) {
                    finishAffinity()
                }
                cancelable(false)
            }
            dialogLeanback.show()
            return
        }

        val dialogLeanback = MaterialDialog(this).apply {
            message(R.string.grant_access_files_prompt)
            positiveButton(R.string.grant_access) {
                // From API 30 it tries the per-app all-files-access screen, then the general
                // all-files list, and last the app details page, moving to the next when
                // startActivity throws.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    try {
                        // The package Uri makes the system open this app's entry directly.
                        val intent = Intent(
                            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, (
                                "package:" + this@MainActivity.packageName
                            ).toUri()
                        )
                        this@MainActivity.startActivity(intent)
                    } catch (e: Exception) {
                        // Some devices lack the per-app screen, so the general list is tried next.
                        try {
                            val intent = Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                            this@MainActivity.startActivity(intent)
                        } catch (e1: Exception) {
                            openAppSettings()
                        }
                    }
                } else {
                    openAppSettings()
                }
            }
            // Declining access closes every activity in the task.
            negativeButton(R.string.no_permission_prompt_disagree) {
                finishAffinity()
            }
            cancelable(false)
        }
        dialogLeanback.show()

    }

    /**
     * Exit asks for confirmation: the positive button closes the whole task, the negative one
     * finishes only this activity. The dialog cannot be cancelled.
     */
    private fun showExitDialog() {
        MaterialDialog(
            this@MainActivity
        ).apply {
            message(R.string.are_you_sure_to_exit)
            positiveButton(R.string.exit) {
                finishAffinity()
            }
            negativeButton(R.string.no_permission_prompt_disagree) {
                finish()
            }
            cancelable(false)
        }.show()
    }

    /**
     * The shape of version.json; the defaults let a file with missing fields still decode.
     */
    @Serializable
    data class AppVersion(val code: Int = 0, val name: String = "")

    companion object {
        /**
         * Compared with onNewIntent's intent action case-sensitively.
         */
        const val GAME_UPDATE_ACTION = "AlriRa.GameUpdate.ACTION"
        /**
         * A stored version.json code below this number makes onCreate show About once and write
         * this code.
         */
        private const val VERSION_CODE = 120611
        private const val VERSION_NAME = "1.20.611-patreon"

        // The fragment currently shown by the navigation host
        fun FragmentManager.getCurrentFragment(): Fragment? =
            primaryNavigationFragment?.childFragmentManager?.fragments?.firstOrNull()

        /**
         * Starts initLogTask on its own IO scope, printing any error; callers need not wait for
         * it.
         */
        fun initLog() {
            CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable ->
                throwable.printStackTrace()
            }) {
                initLogTask()
            }
        }
    }
}
