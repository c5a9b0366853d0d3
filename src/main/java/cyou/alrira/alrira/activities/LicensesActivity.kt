package cyou.alrira.alrira.activities

import android.app.Activity
import android.os.Bundle

/**
 * The About dialog's Licenses button: opens the licenses page (LauncherLinkClickListener's
 * default branch) and closes, showing nothing of its own.
 */
class LicensesActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LauncherLinkClickListener(this, 3).onClick(null)
        finish()
    }
}
