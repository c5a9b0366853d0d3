/*
 * Starts a game in the Python SDL activity once storage permission has been settled. onCreate sets
 * a fullscreen, no-title window and applies the system language. On API 23 or higher it requests
 * write permission if it is missing. Whether permission is already granted, granted later or
 * refused, the path ends in startGame when the intent carries extras, and otherwise shows a
 * no-data message. startGame copies support files from the game's renpy folder into app storage in
 * the background and then forwards the original extras to PythonSDLActivity.
 */
package cyou.alrira.renpy

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import cyou.alrira.alrira.R
import cyou.alrira.commons.models.Game

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import java.io.File
import java.util.Locale

import org.renpy.android.PythonSDLActivity

class PermissionActivity() : AppCompatActivity() {
    private var progView: TextView? = null

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    private fun startGame(intent: Intent) {
        // The "game" extra must hold a JSON-encoded Game; if it is absent, the !! throws before
        // any copying starts.
        val gameInfo = Json.decodeFromString<Game>(intent.getStringExtra("game")!!)

        val gameRoot = gameInfo.folder
        val requiredFilesPath = "${gameRoot}/renpy"
        val outputPath = "${this.filesDir.absolutePath}/renpy"

        // Copying runs on the IO dispatcher so the UI thread is not blocked, and it is skipped
        // entirely when the game has no renpy folder.
        CoroutineScope(Dispatchers.IO).launch {
            val inputFolder = File(requiredFilesPath)
            val outputFolder = File(outputPath)

            if (inputFolder.exists()) {
                if (!outputFolder.exists()) {
                    outputFolder.mkdirs()
                }

                Utils.copyRequiredFiles(requiredFilesPath, outputPath)
            }
        }.invokeOnCompletion {
            // A copy failure is only logged; the game activity is started whether the copy
            // succeeded or not.
            if (it !== null) {
                Log.d("AlriRa", "Could not copy required files.")
                Log.d("AlriRa", Log.getStackTraceString(it))
            }

            val newIntent = Intent(this@PermissionActivity, PythonSDLActivity::class.java)
            // Passes on every extra from the launching intent, including "game", so the next
            // activity receives the same data.
            newIntent.putExtras(intent.extras!!)
            startActivity(newIntent)
        }
    }

    private fun applyLanguage() {
        // Keeps only the language of the system locale, so a locale with both a language and a
        // country becomes one with just the language.
        val locale = java.util.Locale(android.content.res.Resources.getSystem().configuration.locale.getLanguage())
        val config = getResources().getConfiguration()
        java.util.Locale.setDefault(locale)
        config.setLocale(locale)
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs before setContentView so that strings in the layout resolve with the new locale.
        applyLanguage()

        setContentView(R.layout.renpy_permission)

        progView = findViewById(R.id.progText)

        // Below API 23 the permission is granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 12)
            }
            else {
                if (intent == null || intent.extras == null) {
                    progView?.setText(R.string.got_no_data)
                }
                else {
                    this.startGame(intent)
                }
            }
        } else {
            if (intent == null || intent.extras == null) {
                progView?.setText(R.string.got_no_data)
            }
            else {
                this.startGame(intent)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 12 matches the request code passed in onCreate, and 0 is the granted state.
        if (requestCode == 12 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
            if (intent == null || intent.extras == null) {
                progView?.setText(R.string.got_no_data)
            }
            else {
                this.startGame(intent)
            }
        }
        else {
            // Any other result, denial included, still starts the game without storage
            // permission, since the system may never grant it.
            if (intent == null || intent.extras == null) {
                progView?.setText(R.string.got_no_data)
            }
            else {
                this.startGame(intent)
            }
        }
    }
}
