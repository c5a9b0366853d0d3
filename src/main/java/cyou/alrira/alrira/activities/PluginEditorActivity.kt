/*
 * Lets the user toggle and edit the plugins of a game folder by reading and rewriting its
 * plugins.js file. onCreate applies the locale and theme and takes the folder from the intent
 * extra. It then loads plugins on an IO coroutine from www/js or js, and useJsFolder records which
 * of the two was found. The loaded list feeds a PluginAdapter on the UI thread, and the save
 * button later writes the adapter's items back to that same path. Load failures show an error
 * dialog; save failures show a toast.
 */
package cyou.alrira.alrira.activities

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.AppHelpers
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.PluginAdapter
import cyou.alrira.alrira.models.MVPlugin
import dialogs.SafeDialog
import app.theme.ThemeApplier
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

class PluginEditorActivity : AppCompatActivity() {

    /**
     * Cancelled in onDestroy, which also cancels any coroutine launched in uiScope.
     */
    private val job = Job()
    private val uiScope = CoroutineScope(job + Dispatchers.Main)
    private lateinit var pListView: RecyclerView
    private lateinit var saveBtn: View
    private lateinit var cancelBtn: View
    private var gameFolder: String? = null
    private var useJsFolder = false

    companion object {
        const val zeroValue = 0
        @Throws(Exception::class)
        private fun loadPlugins(actv: PluginEditorActivity, filePath: String): ArrayList<MVPlugin> {
            val file = File(filePath)

            if (!file.exists()){
                return arrayListOf()
            }

            val content = file.readLines(Charsets.UTF_8)

            var jsonString = ""

            // Skip comment lines, join the rest into one string
            for (i in content) {
                // Only lines that begin with // in the very first column are dropped, so indented
                // comments stay. Kept lines are joined with no separator.
                if (!i.startsWith("//")) {
                    jsonString += i
                }
            }

            // Keeps the text from the first [ to the last ] inclusive, so "var $plugins =
            // [{...}];" becomes "[{...}]". With no [ the indexes are -1 and 0, and substring
            // throws.
            jsonString = jsonString.substring(jsonString.indexOf("["), jsonString.lastIndexOf("]") + 1)

            val pluginsJArray = JSONArray(jsonString)

            val result = arrayListOf<MVPlugin>()

            for (i in 0 until pluginsJArray.length()) {
                val jsonObject = pluginsJArray.getJSONObject(i)

                // Each entry must have name, status, description and parameters of the right
                // types. Otherwise the get calls throw and the whole load fails.
                val name = jsonObject.getString("name")
                val status = jsonObject.getBoolean("status")
                val desc = jsonObject.getString("description")
                val params = jsonObject.getJSONObject("parameters")

                result.add(MVPlugin(name, status, desc, params))
            }

            return result
        }

        @Throws(Exception::class)
        private fun savePlugins(actv: PluginEditorActivity, filePath: String, pList: List<MVPlugin>) {
            val file = File(filePath)

            if (file.exists()){
                // The file is emptied before the array is built. A missing file raises an error
                // instead of being created.
                file.writeText("")
            } else {
                throw Exception("plugins.js does not exist.")
            }

            val arr = JSONArray()

            for (i in pList) {
                val obj = JSONObject()
                obj.put("name", i.name)
                obj.put("status", i.status)
                obj.put("description", i.description)
                obj.put("parameters", i.parameters)

                arr.put(obj)
            }

            // Writes the assignment header, the array indented four spaces and a closing
            // semicolon. loadPlugins can read this back because it only looks between the
            // brackets.
            file.appendText("var \$plugins = \r\n" + arr.toString(4) + ";")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The system language is applied to the default locale and to this context's resources
        // before super.onCreate, so the strings and layout below resolve in that language.
        val currentLocale = Resources.getSystem().configuration.locale.language
        val countryCodeToLocale = Locale(currentLocale)
        val config = Configuration(resources.configuration)

        Locale.setDefault(countryCodeToLocale)
        config.setLocale(countryCodeToLocale)

        baseContext.resources.updateConfiguration(
                config,
                baseContext.resources.displayMetrics
        )

        // The theme has to be set before super.onCreate and setContentView for the inflated views
        // to use it.
        ThemeApplier.applyTheme(this, AppHelpers.getSettings().themeConfig, false)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugin_editor)

        val toolbar = findViewById<Toolbar>(R.id.plugin_editor_toolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.title_plugins)
        pListView = findViewById<RecyclerView>(R.id.plugin_list_view)
        saveBtn = findViewById<View>(R.id.save_button)
        cancelBtn = findViewById<View>(R.id.cancel_button)

        if (intent != null) {
            if (intent.hasExtra("gameFolder")) {
                gameFolder = intent.getStringExtra("gameFolder")
            } else {
                showDialog(this, R.string.could_not_read_the_folder)
            }
        } else {
            showDialog(this, R.string.could_not_read_the_folder)
        }

        var pList: List<MVPlugin> = ArrayList()

        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }) {
            val f1 = File("$gameFolder/www/js/plugins.js")
            val f2 = File("$gameFolder/js/plugins.js")

            // www/js/plugins.js wins when both files exist. When neither exists, pList stays empty
            // and useJsFolder stays false, so a later save targets the www path and fails with the
            // missing-file exception.
            when {
                f1.exists() -> {
                    pList = loadPlugins(this@PluginEditorActivity, f1.absolutePath)
                    useJsFolder = false
                }
                f2.exists() -> {
                    pList = loadPlugins(this@PluginEditorActivity, f2.absolutePath)
                    useJsFolder = true
                }
            }
        }.invokeOnCompletion { cause ->
            // This runs whether loading succeeded or threw. The list gets an adapter, possibly an
            // empty one, only when loading succeeded.
            runOnUiThread {
                if (cause == null) {
                    pListView.adapter = PluginAdapter(pList)
                } else {
                    showDialog(this, R.string.could_not_read_the_folder)
                }
            }
        }


        saveBtn.setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                // The adapter is set only after a successful load, so before that, or after a
                // failed load, a click does nothing.
                if (pListView.adapter != null) {
                    val adapter =  pListView.adapter

                    val b = (adapter as PluginAdapter).items

                    try {
                        var filePath = ""

                        filePath = if (useJsFolder) {
                            "$gameFolder/js/plugins.js"
                        } else {
                            "$gameFolder/www/js/plugins.js"
                        }

                        // A successful save shows no message; only exceptions reach the toast
                        // below.
                        savePlugins(this@PluginEditorActivity, filePath, b)
                    } catch (e: Exception) {
                        Log.d("PluginEditorActivity", e.message.orEmpty())
                        runOnUiThread {
                            Toast.makeText(this@PluginEditorActivity, e.message ?: getString(R.string.error), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

        cancelBtn.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * The empty body means the back key does not close this screen.
     */
    override fun onBackPressed() {

    }

    /**
     * Shows a non-cancelable error dialog whose only way out is the OK button, which forwards a
     * back press to the activity's dispatcher.
     */
    fun showDialog(activity: Activity, message: Int) {
        SafeDialog(activity).apply {
            title(R.string.error)
            message(message)
            cancelable(false)
            positiveButton(R.string.ok) {
                (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            }
        }.show()
    }
}
