/*
 * Shows a privacy-policy slide whose checkbox decides whether the slide counts as accepted. The
 * view is inflated with the box unchecked, and a listener copies each check change into a field
 * that the slide policy reports. The policy HTML is read from a bundled asset on an IO coroutine,
 * then parsed and shown on the main thread with clickable links. Failures during loading are only
 * logged.
 */
package cyou.alrira.alrira.fragments

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.appintro.SlidePolicy
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrivacyPolicyFragment : Fragment(), SlidePolicy {
    /**
     * Starts false and changes only through the checkbox listener, so the slide is unaccepted
     * until the box is ticked.
     */
    private var policyRespected = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_tos, container, false)

        val webView = view.findViewById<MaterialTextView>(R.id.tosWebview)
        val checkBox = view.findViewById<MaterialCheckBox>(R.id.tosCheckBox)
        val checkBoxText = view.findViewById<TextView>(R.id.tosCheckBoxText)
        val titleText = view.findViewById<TextView>(R.id.tosTitleText)

        checkBoxText.text = requireContext().getText(R.string.privacypolicy_accept)
        titleText.text = requireContext().getText(R.string.privacypolicy)

        checkBox.setChecked(false)
        checkBox.setOnCheckedChangeListener { _, b ->
            policyRespected = b
        }

        // Reading the asset off the main thread keeps file IO out of view creation, so the view is
        // returned before the text arrives.
        CoroutineScope(Dispatchers.IO)
            .launch {
                val inputStream: InputStream = requireContext().assets.open("privacy.html")
                val tosText = inputStream.bufferedReader().readText()

                withContext(Dispatchers.Main) {
                    // API 24 and later use the overload that takes flags, and older versions fall
                    // back to the single-argument form.
                    val plainText =
                        Build.VERSION.SDK_INT.let { sdk ->
                            if (sdk >= Build.VERSION_CODES.N) {
                                Html.fromHtml(
                                    tosText,
                                    Html.FROM_HTML_MODE_LEGACY
                                )
                            } else {
                                Html.fromHtml(
                                    tosText
                                )
                            }
                        }

                    webView.text = plainText

                    // Without a link movement method, anchors in the parsed HTML show but do not
                    // respond to taps.
                    webView.movementMethod = LinkMovementMethod.getInstance()
                }
            }
            .invokeOnCompletion { throwable ->
                if (throwable != null) {
                    // A non-null throwable means reading or parsing failed, and the text view is
                    // then never updated.
                    Log.d("AlriRa", Log.getStackTraceString(throwable))
                }
            }

        return view
    }

    override val isPolicyRespected: Boolean
        get() = policyRespected

    override fun onUserIllegallyRequestedNextPage() {

    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
