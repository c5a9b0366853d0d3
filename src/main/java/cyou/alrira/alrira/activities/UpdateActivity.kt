package cyou.alrira.alrira.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import cyou.alrira.alrira.R
import cyou.alrira.alrira.services.UpdateService
import kotlinx.serialization.json.Json

/**
 * Opened from an UpdateNotification: shows the update in its "update" extra (JSON) and a button
 * that downloads it.
 */
class UpdateActivity : AppCompatActivity() {
    companion object {
        const val INITIAL_STATE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        showUpdate(intent)
    }

    // The notification opens this screen with SINGLE_TOP, so a second update arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showUpdate(intent)
    }

    private fun showUpdate(intent: Intent) {
        val update = Json.decodeFromString(UpdateService.Update.serializer(), intent.getStringExtra("update")!!)
        findViewById<TextView>(R.id.txt_update_name).text = update.name
        findViewById<TextView>(R.id.txt_update_version).text = getString(R.string.update_version, update.version)
        findViewById<TextView>(R.id.txt_update_changelog).text = update.changelog
        findViewById<MaterialButton>(R.id.btn_update_download).setOnClickListener(UpdateDownloadClickListener(update, this))
    }
}
