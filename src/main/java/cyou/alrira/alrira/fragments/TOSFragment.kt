/*
 * Shows a terms slide inside an intro flow that blocks moving on until the policy flag is set. The
 * view is inflated with both titles and an unchecked box whose listener is
 * SettingsCheckedListener, while the terms text is loaded on an IO coroutine and written to the
 * view on the main thread.
 */
package cyou.alrira.alrira.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.appintro.SlidePolicy
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TOSFragment : Fragment(), SlidePolicy {
    /**
     * Starts false, so the slide reports its policy unmet until something sets it; a blocked
     * next-page request does nothing extra.
     */
    var policyRespected = false
    override fun onUserIllegallyRequestedNextPage() {}
    override val isPolicyRespected: Boolean
        get() = policyRespected

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceStete: Bundle?
    ): View? {
        val slideView = inflater.inflate(R.layout.tos_slide, container, false)
        val textView: MaterialTextView = slideView.findViewById(R.id.tos_text)
        val checkbox: MaterialCheckBox = slideView.findViewById(R.id.tos_check)
        val title1: TextView = slideView.findViewById(R.id.title)
        val title2: TextView = slideView.findViewById(R.id.title2)
        title1.text = requireContext().getText(R.string.tos_slide_title)
        title2.text = requireContext().getText(R.string.tos_slide_title2)
        checkbox.isChecked = false
        checkbox.setOnCheckedChangeListener(SettingsCheckedListener(this, 2))
        // The coroutine's end, failed or not, reaches MultiActionDialogCallback 13, which logs a
        // throwable when there is one.
        CoroutineScope(Dispatchers.IO).launch {
            loadTosAgreement(this@TOSFragment, textView)
        }.invokeOnCompletion {
            MultiActionDialogCallback(13).invoke(it)
        }
        return slideView
    }
}

/**
 * Puts the terms into the slide's text view on the main thread. The app ships no terms text: the
 * string names the terms and the app's site.
 */
suspend fun loadTosAgreement(fragment: TOSFragment, textView: MaterialTextView) {
    // The text is read before the switch, so only the assignment runs on Main.
    val tosText = fragment.requireContext().getText(R.string.tos_agreement)
    withContext(Dispatchers.Main) {
        textView.text = tosText
    }
}
