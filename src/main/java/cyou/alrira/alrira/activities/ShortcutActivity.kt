/*
 * Opens a game given by the intent's "id" extra. The id is looked up in the game map, and the
 * launch intent that LauncherUtils builds for it is started on the main thread.
 */
package cyou.alrira.alrira.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.AppHelpers
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.utilities.LauncherUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShortcutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = this.getIntent().getStringExtra("id")
        if (id != null && id.isNotBlank()) {
            // Launch the game
            val game = AppHelpers.getGameMap().map[id]
            if (game != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    val launchIntent = LauncherUtils.buildLaunchIntent(this@ShortcutActivity, game, null, null)
                    try {
                        this@ShortcutActivity.startActivity(launchIntent.intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Runs in every case, before the coroutine above. A Main-dispatcher launch from the main
        // thread is queued until onCreate returns.
        this.finish()
    }
}
