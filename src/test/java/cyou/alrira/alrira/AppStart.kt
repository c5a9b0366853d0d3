/*
 * Boots the app under Robolectric as a launcher would and prints what the screen then holds,
 * asserting nothing. start() runs startProviders first, then asks the package manager for the
 * launch intent and resolves it to an activity class name. It builds that activity through its
 * full setup and drains the main looper so posted work lands before anything is read. It then
 * prints the application, activity and toolbar title, and only when the current fragment is the
 * library fragment does it lay out that list and print each row's title and type.
 */
package cyou.alrira.alrira

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import cyou.alrira.alrira.activities.MainActivity.Companion.getCurrentFragment
import cyou.alrira.alrira.fragments.LauncherFragment
import com.google.android.material.textview.MaterialTextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way Android does (README: "Start"): the launcher activity that the manifest
 * names, under the app's Application, then prints what the screen shows.
 * Not a test: surefire runs it only when named, with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        startProviders()
        val app = RuntimeEnvironment.getApplication()
        // When the package manager gives no launch intent, an explicit MAIN and LAUNCHER intent
        // bound to the package is built instead, so resolveActivity below still has something to
        // match.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.name) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("Application: ${app.javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        println("Toolbar: ${(activity as androidx.appcompat.app.AppCompatActivity).supportActionBar?.title}")
        val fragment = activity.supportFragmentManager.getCurrentFragment()
        println("Screen: ${fragment?.javaClass?.simpleName}")
        if (fragment is LauncherFragment) {
            val list: RecyclerView = fragment.gListView
            list.measure(0, 0)
            // The list is laid out at a fixed 1080 by 1920 so the RecyclerView binds view holders;
            // a row beyond that height has no holder and is skipped by the continue below.
            list.layout(0, 0, 1080, 1920)
            val count = list.adapter?.itemCount ?: 0
            println("Library rows: $count")
            for (i in 0 until count) {
                val row = list.findViewHolderForAdapterPosition(i)?.itemView ?: continue
                val title = row.findViewById<MaterialTextView>(R.id.itemTitle)?.text
                val type = row.findViewById<MaterialTextView>(R.id.itemType)?.text
                println("  $title ($type)")
            }
        }
    }
}
