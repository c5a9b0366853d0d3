/*
 * Handles a verification link opened with a VIEW intent. When the link asks to verify, the link's
 * token and the device's Android ID are posted as JSON to the hub's verify endpoint on an IO
 * coroutine. The reply decides which status text is shown, with each view change sent back to the
 * UI thread. The screen then closes itself five seconds later.
 */
package cyou.alrira.alrira.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.HttpJsonPoster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class JoiHubActivity : AppCompatActivity() {

    private val apiBaseUrl = "https://hub.example:4263/api"
    lateinit var infoText: MaterialTextView

    companion object {
        const val zeroValue = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_joi_hub)

        infoText = findViewById(R.id.infoText)
        infoText.text = "Processing data..."

        val intent = this.getIntent()
        val action = intent.action
        val data = intent.data
        // Only a VIEW intent whose URI carries action=verify starts the request; any other intent
        // leaves the processing text on screen and the activity open.
        if (Intent.ACTION_VIEW == action) {
            if (data?.getQueryParameter("action") == "verify") {
                infoText.text = "Verifying account..."
                CoroutineScope(Dispatchers.IO).launch {
                    val token = data?.getQueryParameter("token")
                    val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

                    val payload = JSONObject().apply {
                        // A link without a token gives null here, and org.json's put with a null
                        // value leaves the key out of the payload.
                        put("token", token)
                        put("device_id", deviceId)
                    }

                    val response = HttpJsonPoster.postJson(AlriRa.defaultHandlerHolder, "$apiBaseUrl/user/verify", payload)
                    if (response != null) {
                        // Parsing is wrapped so that a reply that is not JSON counts as a failure.
                        // Valid JSON counts as success only when "error" is absent or null, so
                        // {"error":"expired"} fails and {"ok":true} verifies.
                        if (runCatching { !JSONObject(response).isNull("error") }.getOrDefault(true)) {
                            runOnUiThread {
                                showVerifyFailedMessage()
                            }
                        } else {
                            runOnUiThread {
                                showVerifiedMessage()
                            }
                        }
                        // The wait runs on the IO thread, so the message stays visible for five
                        // seconds before the screen closes.
                        Thread.sleep(5000)
                        finish()
                        return@launch
                    }
                    // Reached only when postJson returned no response at all.
                    runOnUiThread {
                        showVerifyErrorMessage()
                    }
                    Thread.sleep(5000)
                    finish()
                }.invokeOnCompletion {
                    if (it != null) {
                        it.printStackTrace()
                    }
                }

            }
        }
    }

    private fun showVerifiedMessage() {
        infoText.text = "Account is verified."
    }

    private fun showVerifyFailedMessage() {
        infoText.text = "Could not verify the account. Please try again later."
    }

    private fun showVerifyErrorMessage() {
        infoText.text = "Could not verify the account. Please try again later."
    }
}
