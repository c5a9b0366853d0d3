/*
 * Shows the privacy policy as an intro slide that blocks moving on until its checkbox is ticked.
 * The checkbox listener writes policyAccepted, and isPolicyRespected reports it to the intro flow.
 * The policy text is read on an IO coroutine and placed in the text view on the main thread.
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

class PrivacyPolicySlideFragment : Fragment(), SlidePolicy {
    /**
     * Written only by SettingsCheckedListener impl 0 when the checkbox changes. It starts false,
     * so the slide blocks until the box is checked.
     */
    var policyAccepted = false

    override val isPolicyRespected: Boolean
        get() = policyAccepted

    /**
     * Left empty, so a blocked attempt to go to the next page gets no extra response here.
     */
    override fun onUserIllegallyRequestedNextPage() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_privacy_first_run, container, false)
        val tvPrivacy: MaterialTextView = rootView.findViewById(R.id.tvPrivacy)
        val cbPrivacy: MaterialCheckBox = rootView.findViewById(R.id.cbPrivacy)
        val btnCancel: TextView = rootView.findViewById(R.id.btnCancel)
        val btnOK: TextView = rootView.findViewById(R.id.btnOK)

        btnCancel.text = requireContext().getText(R.string.intro_btn_cancel)
        btnOK.text = requireContext().getText(R.string.intro_btn_ok)

        // Cleared before the listener is attached, so this reset does not write to policyAccepted.
        cbPrivacy.isChecked = false
        cbPrivacy.setOnCheckedChangeListener(SettingsCheckedListener(this, 0))

        // When the job ends, whether normally or with an exception, the result is passed to
        // MultiActionDialogCallback(11).
        CoroutineScope(Dispatchers.IO).launch {
            val policyText = requireContext().getText(R.string.privacy_policy)
            // Update UI in the main thread
            withContext(Dispatchers.Main) {
                tvPrivacy.text = policyText
            }
        }.invokeOnCompletion { MultiActionDialogCallback(11)(it) }

        return rootView
    }
}
