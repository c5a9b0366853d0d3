/*
 * Fragment that lists runtimes in a vertical RecyclerView. When its view is created, it sets the
 * toolbar title and forces the activity locale to the system language. It then merges installed
 * runtimes with the file helper's runtimes so that each package name keeps its highest version
 * code. The adapter built from that list is told to redraw on every resume.
 */
package cyou.alrira.alrira.fragments

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import app.AppHelpers
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.adapters.RuntimeAdapter as RuntimeItemAdapter
import cyou.alrira.alrira.utilities.RuntimeInfo
import java.util.Locale

class RuntimeFragment : Fragment() {
    lateinit var runtimeListView: RecyclerView
    val runtimeList = ArrayList<RuntimeInfo>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mainActivity = requireActivity() as MainActivity

        mainActivity.setTitleToolbar()

        val activity = requireActivity()
        // The language comes from the system configuration, not the app's, so any in-app language
        // choice is replaced by the device language; setDefault also changes the default for the
        // whole process.
        val language = Resources.getSystem().configuration.locale.language
        val locale = Locale(language)
        val configuration = Configuration(activity.resources.configuration)
        Locale.setDefault(locale)
        configuration.setLocale(locale)
        activity.baseContext.resources.updateConfiguration(
            configuration,
            activity.baseContext.resources.displayMetrics
        )

        val layout = inflater.inflate(R.layout.project_list, container, false)

        val localRuntimeList = AppHelpers.getFileHelper().getInstalledRuntimes()
        val externalRuntimeList = AppHelpers.getFileHelper().runtimes

        // The field outlives the view, so clearing it stops a second onCreateView from adding
        // every entry again.
        runtimeList.clear()
        runtimeList.addAll(localRuntimeList)

        // Keep the newer version when a runtime appears in both lists
        externalRuntimeList.forEach { externalRuntime ->
            val localRuntime =
                runtimeList.find { it.packageName == externalRuntime.packageName }

            // Lookups search runtimeList, which already holds earlier external entries, so
            // duplicates within the external list merge as well. For example, local version 3
            // against external version 5 keeps the external one, while equal versions keep the
            // local one.
            if (localRuntime == null) {
                runtimeList.add(externalRuntime)
            } else if (localRuntime.versionCode < externalRuntime.versionCode) {
                // The replacing entry is appended, so it moves to the end of the list.
                runtimeList.remove(localRuntime)
                runtimeList.add(externalRuntime)
            }
        }

        runtimeListView = layout.findViewById(R.id.runtimeList) as RecyclerView

        val addRuntime = layout.findViewById(R.id.addRuntime) as FloatingActionButton
        // This screen only lists runtimes, so its add button stays hidden.
        addRuntime.isVisible = false

        val lm = LinearLayoutManager(requireContext())
        lm.orientation = RecyclerView.VERTICAL
        runtimeListView.layoutManager = lm

        val runtimeAdapter = RuntimeItemAdapter(
            runtimeList,
            AppHelpers.getFileHelper()
        )

        runtimeListView.adapter = runtimeAdapter

        return layout
    }

    /**
     * This relies on onCreateView having run: runtimeListView is lateinit and throws if it was
     * never set, and the cast expects the adapter that method attached.
     */
    override fun onResume() {
        (runtimeListView.adapter as RuntimeItemAdapter).notifyDataSetChanged()
        super.onResume()
    }
}
