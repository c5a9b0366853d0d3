/*
 * Hosts the hub web catalog in a WebView and completes account verification from joihub links.
 * onCreate sets up the WebView, loads the home page, then passes the launch Uri to handleAppLink.
 * HubWebViewClient also sends in-page joihub links to handleAppLink. Verification posts the token
 * and device id off the main thread, and each outcome comes back to the UI thread as a dialog.
 * Confirming success reloads the page and posts a device profile to the same API base.
 */
package cyou.alrira.alrira.hub

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.content.res.Resources
import android.util.Log
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.CatalogAPI
import cyou.alrira.alrira.utilities.HttpJsonPoster
import cyou.alrira.alrira.utilities.SizeFormatter
import dialogs.SafeDialog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

class HubActivity : AppCompatActivity() {
    lateinit var hubWebView: WebView
    lateinit var hubProgressView: RelativeLayout
    /**
     * Loaded at start and again after every failed verification. The endpoints here are built once
     * per activity instance.
     */
    val homeUrl = CatalogAPI.at("https://hub.example/app/games.html", "alrira.hub.server")
    /**
     * Base for both calls below: "/user/verify" and "/device/add" are appended to it with a slash.
     */
    val apiUrl = CatalogAPI.at("https://hub.example:4263/api", "alrira.hub.server")
    val userAgent = "JoiPlay/120611"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_hub)
        hubWebView = findViewById(R.id.hubWebView)
        hubProgressView = findViewById(R.id.hubProgressView)
        // DOM storage is turned on so the hub pages can use localStorage and sessionStorage.
        hubWebView.settings.domStorageEnabled = true
        // Installed before loadUrl, so the progress overlay and link routing apply from the first
        // page.
        hubWebView.webViewClient = HubWebViewClient(this)
        hubWebView.webChromeClient = HubChromeClient()
        hubWebView.settings.apply {
            userAgentString = this@HubActivity.userAgent
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false

        }

        // The launch Uri is checked after this load starts. A null Uri, or one without
        // action=verify, leaves the screen on the home page.
        hubWebView.loadUrl(homeUrl)
        // The joihub://hub.example deep link (manifest) opens this screen with its verify link.
        handleAppLink(this, intent.data)
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (hubWebView.canGoBack()) {
            hubWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Acts only when the action query parameter is exactly "verify"; null data gives a null
         * action and nothing happens. The work runs on Dispatchers.IO, so it is fine to call from
         * the UI thread.
         */
        fun handleAppLink(rootActivity: HubActivity, data: Uri?) {
            val action = data?.getQueryParameter("action")
            if ("verify" == action) {
                // The empty handler keeps a thrown exception away from the default uncaught
                // handler. The failure still reaches invokeOnCompletion below, which shows the
                // failure dialog.
                CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, _ -> }) {
                    val token = data?.getQueryParameter("token")
                    // A missing token parameter is put as null, and JSONObject.put with null
                    // removes the "token" key instead of storing it.
                    val androidId = Settings.Secure.getString(
                        rootActivity.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    val verifyJson = JSONObject()
                    verifyJson.put("token", token)
                    verifyJson.put("device_id", androidId)
                    val response = HttpJsonPoster.postJson(
                        AlriRa.defaultHandlerHolder,
                        "${rootActivity.apiUrl}/user/verify",
                        verifyJson
                    )
                    // A null response counts as a failed request. A body that is not valid JSON
                    // makes the JSONObject constructor throw, which ends in the completion
                    // handler's failure path.
                    if (response != null) {
                        val responseJson = JSONObject(response)
                        // isNull is true when "error" is absent or JSON null. So {"ok":true}
                        // counts as verified, while {"error":"expired"} does not.
                        if (responseJson.isNull("error")) {
                            // Dialogs must be shown on the UI thread, which is why the IO
                            // coroutine uses runOnUiThread.
                            rootActivity.runOnUiThread {
                                showVerified(rootActivity, token)
                            }
                        } else {
                            rootActivity.runOnUiThread {
                                showFailureThenHomeRetry(rootActivity)
                            }
                        }
                    } else {
                        rootActivity.runOnUiThread {
                            showFailureThenHome(rootActivity)
                        }
                    }
                }.invokeOnCompletion {
                    // A null cause means the coroutine finished normally. Any other value is the
                    // exception swallowed by the handler above, or a cancellation.
                    if (it != null) {
                        Log.d("JoiHub", Log.getStackTraceString(it))
                        rootActivity.runOnUiThread {
                            showFailureThenHome(rootActivity)
                        }
                    }
                }
            }
        }

        /**
         * Used when the server answered with an error field; pressing OK reloads the home page.
         */
        private fun showFailureThenHomeRetry(rootActivity: HubActivity) {
            SafeDialog(rootActivity).show {
                message(text = "Verification is failed. Please try again later.")
                positiveButton(text = "OK") { loadHomeAfterFailureDismiss(rootActivity, it) }
            }
        }

        private fun showFailureThenHome(rootActivity: HubActivity) {
            SafeDialog(rootActivity).show {
                message(text = "Verification is failed. Please try again later.")
                positiveButton(text = "OK") { loadHomeAfterFailure(rootActivity, it) }
            }
        }

        /**
         * Both failure paths reset the WebView to homeUrl.
         */
        private fun loadHomeAfterFailure(rootActivity: HubActivity, it: MaterialDialog) {
            rootActivity.hubWebView.loadUrl(rootActivity.homeUrl)
        }

        private fun loadHomeAfterFailureDismiss(rootActivity: HubActivity, it: MaterialDialog) {
            rootActivity.hubWebView.loadUrl(rootActivity.homeUrl)
        }

        private fun showVerified(rootActivity: HubActivity, token: String?) {
            SafeDialog(rootActivity).show {
                message(text = "Account is verified.")
                positiveButton(text = "OK") { reloadAndRegister(rootActivity, token, it) }
            }
        }

        /**
         * Reloads the current page, then posts a device profile to /device/add, with the verified
         * token stored as "user_key".
         */
        private fun reloadAndRegister(rootActivity: HubActivity, token: String?, it: MaterialDialog) {
            rootActivity.hubWebView.reload()

            val deviceUtils = SizeFormatter(rootActivity)
            // The device lookups and the network post both run on Dispatchers.IO, off the UI
            // thread.
            CoroutineScope(Dispatchers.IO).launch {
                val androidId = Settings.Secure.getString(
                    rootActivity.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                val brand = Build.BRAND
                val model = Build.MODEL
                val sdk = Build.VERSION.SDK_INT
                val activityManager =
                    deviceUtils.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                val memory = SizeFormatter.formatSize(memoryInfo.totalMem)
                val statFs = StatFs(Environment.getDataDirectory().path)
                // This is the total size of the data partition, not its free space. Example:
                // 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 bytes before
                // formatting.
                val storage = SizeFormatter.formatSize(statFs.blockSizeLong * statFs.blockCountLong)
                // joinToString separates entries with ", ", for example "arm64-v8a, armeabi-v7a".
                val supportedAbis = Build.SUPPORTED_ABIS.joinToString()
                val glVersion =
                    (deviceUtils.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                        .deviceConfigurationInfo.glEsVersion
                var conf = Resources.getSystem().configuration
                // Configuration.locales exists only from API 24 (N); older releases have just the
                // single locale field.
                val systemLocale =
                    if (sdk >= Build.VERSION_CODES.N) conf.locales[0] else conf.locale
                // Names are given in English whatever the device language is, so a de_DE locale
                // yields "German" and "Germany".
                val language = systemLocale?.getDisplayLanguage(Locale.ENGLISH)
                val country = systemLocale?.getDisplayCountry(Locale.ENGLISH)
                val postJson = JSONObject()
                postJson.put("user_key", token)
                postJson.put("android_id", androidId)
                postJson.put("brand", brand)
                postJson.put("model", model)
                postJson.put("sdk_int", sdk)
                postJson.put("memory", memory)
                postJson.put("storage", storage)
                postJson.put("supported_abis", supportedAbis)
                postJson.put("gles_version", glVersion)
                postJson.put("language", language)
                postJson.put("country", country)
                HttpJsonPoster.postJson(
                    AlriRa.defaultHandlerHolder,
                    "${rootActivity.apiUrl}/device/add",
                    postJson
                )
            }
        }
    }

}
