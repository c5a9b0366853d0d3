/*
 * Sets up process-wide state for the app in the companion object, which other code reads as
 * AlriRa.settings, AlriRa.gameMap and so on. The init block creates the coroutine scope and loads
 * the native library when the Application object is constructed, which is before onCreate runs.
 * onCreate then stores the context and external files directory, creates the runtime storage,
 * loads settings and the game map, detects a TV device and initialises JoiDec. GameMapSaveWorker
 * writes the shared gameMap from WorkManager, so it depends on onCreate having assigned it.
 */
package cyou.alrira.alrira

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.AppLifecycleObserver
import app.CrashReporter
import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.joidec.JoiDec
import cyou.alrira.alrira.models.GameMap
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.utilities.AppConstants
import cyou.alrira.alrira.utilities.RuntimeManager
import cyou.alrira.alrira.file.JoiFile
import java.io.File
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

class AlriRa : Application() {
    /**
     * Process-wide state. Reading a lateinit field before it is assigned throws
     * UninitializedPropertyAccessException; onCreate assigns applicationContext, storage, fileUtils,
     * settings and gameMap, and FileManagerActivity assigns joiFile.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var applicationContext: Context
        @SuppressLint("StaticFieldLeak")
        lateinit var gameMap: GameMap
        lateinit var storage: RuntimeManager
        lateinit var settings: Settings
        lateinit var fileUtils: AppConstants
        var externalFilesDir: File? = null
        @SuppressLint("StaticFieldLeak")
        lateinit var joiFile: JoiFile
        var initialized = false
        var extraMenuEnabled = false
        val defaultHandlerHolder = OkHttpClient()
        var storageVersion : Int? = null
        var debugMode : Boolean = false
        var isLeanback : Boolean = false
        var applicationScope: CompletableJob? = null
        lateinit var scope: CoroutineScope

        /**
         * Returns Result.success whenever gameMap.save() returns; an exception thrown by save is
         * not caught here.
         */
        class GameMapSaveWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
            override fun doWork(): Result {
                gameMap.save()
                Log.d("AlriRa", "Saved game map.")
                return Result.success()
            }
        }
    }

    init {
        applicationScope = SupervisorJob()
        // With SupervisorJob, a failing child coroutine does not cancel its siblings; work
        // launched on scope runs on the main thread unless it switches dispatcher.
        scope = CoroutineScope(applicationScope!! + Dispatchers.Main)
        // Runs at construction, so an UnsatisfiedLinkError from a missing library stops the
        // process before onCreate.
        System.loadLibrary("alrira")
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())
        AlriRa.applicationContext = this.applicationContext
        // getExternalFilesDir can return null when shared storage is unavailable, so the field is
        // nullable.
        externalFilesDir = getExternalFilesDir("")

        getSharedPreferences("Configuration", MODE_PRIVATE)

        storage = RuntimeManager(this.applicationContext)
        fileUtils = AppConstants
        // Application.onCreate runs before any activity, so AlriRa.settings is set by the time
        // activities read themeConfig.
        settings = SettingsFactory.load()
        gameMap = GameMapLoader.load()

        val pm = packageManager
        isLeanback = pm.hasSystemFeature("android.software.leanback")
        JoiDec.init()

        // Installed last, so it replaces the previous default handler and only catches exceptions
        // thrown after this point.
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter())
    }
}
