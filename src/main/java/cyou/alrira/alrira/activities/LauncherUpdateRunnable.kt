/*
 * Passes a Uri to the LauncherFragment held in a Ref, always run on the UI thread. The action code
 * decides how much is checked first. Action 0 casts without checking, for callers that have
 * already seen a LauncherFragment in the Ref. Action 1 does nothing if the Ref holds something
 * else. Action 2 first restores the toolbar title, home button and menu for the launcher screen,
 * and only then shows the dialog if a launcher is present.
 */
package cyou.alrira.alrira.activities

import android.net.Uri
import androidx.appcompat.widget.Toolbar
import cyou.alrira.alrira.fragments.LauncherFragment
import kotlin.jvm.internal.Ref

class LauncherUpdateRunnable : Runnable {
    private val action: Int
    private val launcherRef: Ref.ObjectRef<*>
    private val activity: MainActivity
    private val uri: Uri

    constructor(action: Int, uri: Uri, activity: MainActivity, launcherRef: Ref.ObjectRef<*>) {
        this.action = action
        this.launcherRef = launcherRef
        this.activity = activity
        this.uri = uri
    }

    constructor(uri: Uri, activity: MainActivity, launcherRef: Ref.ObjectRef<*>) {
        this.action = 2
        this.activity = activity
        this.launcherRef = launcherRef
        this.uri = uri
    }

    override fun run() {
        when (action) {
            // The cast fails with an exception if the element is not a LauncherFragment.
            // IntentResultHandler only picks this action after checking the type.
            0 -> {
                val launcher = launcherRef.element
                (launcher as LauncherFragment).showTitleDialogWithIntent(activity, uri)
            }

            1 -> {
                val launcher = launcherRef.element
                if (launcher is LauncherFragment) {
                    launcher.showTitleDialogWithIntent(activity, uri)
                }
            }

            else -> {
                // Without a toolbar this branch does nothing at all, not even the dialog.
                if (activity.toolbar != null) {
                    if (activity.supportActionBar != null) {
                        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                        activity.supportActionBar!!.setHomeButtonEnabled(false)
                    }
                    activity.title = activity.getString(2131886126)
                    val toolbar: Toolbar = activity.toolbar!!
                    val size = toolbar.menu.size()
                    // Makes every menu item visible again, using the size read once before the
                    // loop.
                    for (index in 0 until size) {
                        activity.toolbar!!.menu.getItem(index).isVisible = true
                    }
                    // A nullable cast, so an empty Ref skips the dialog instead of failing.
                    val launcher = launcherRef.element as LauncherFragment?
                    launcher?.showTitleDialogWithIntent(activity, uri)
                }
            }
        }
    }
}
