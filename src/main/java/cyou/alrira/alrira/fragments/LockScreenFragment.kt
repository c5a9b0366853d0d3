/*
 * Shows the PIN keypad screen. Its navigation arguments choose between a set-PIN prompt and an
 * enter-PIN prompt. onCreateView switches the activity's resources to the system language before
 * inflating the layout. It then gives each of the twelve keypad buttons a KeypadClickListener
 * holding this fragment and a fixed value, and hides the activity's banner ad.
 */
package cyou.alrira.alrira.fragments

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import java.util.Locale

class LockScreenFragment : Fragment() {
    /**
     * Assigned only in onCreateView, so reading it before the view is created throws.
     */
    lateinit var passwordField: MaterialTextView
    val logTag: String = "LockScreen"
    val maxPinLength: Int = 8

    /**
     * Read lazily from the navigation arguments; enableSetup picks the prompt text below.
     */
    val viewModelDelegate by navArgs<LockScreenFragmentArgs>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        (requireActivity() as MainActivity).setLockedToolbar()

        // Use the system language for this screen
        val currentActivity = requireActivity()
        // The language comes from the system configuration, not the app's, so a device set to
        // French gives a French screen even if the app uses another locale. Locale.setDefault
        // changes the default for the whole process, not just this screen.
        val language = Resources.getSystem().configuration.locale.language
        val locale = Locale(language)
        val configuration = Configuration(currentActivity.resources.configuration)
        Locale.setDefault(locale)
        configuration.setLocale(locale)
        // This update must run before the layout is inflated, so the layout's strings and the
        // prompt set below resolve in the new locale.
        currentActivity.baseContext.resources
            .updateConfiguration(configuration, currentActivity.baseContext.resources.displayMetrics)

        val view = inflater.inflate(R.layout.fragment_lock_screen, container, false)

        val promptText = view.findViewById<MaterialTextView>(R.id.banner_text)
        // passwordField is the status_text view, where the typed PIN shows. The banner_text view is the prompt.
        this.passwordField = view.findViewById<MaterialTextView>(R.id.status_text)
        val clickZero = view.findViewById<ImageButton>(R.id.click_zero)
        val clickSix = view.findViewById<ImageButton>(R.id.click_six)
        val clickSeven = view.findViewById<ImageButton>(R.id.click_seven)
        val clickEight = view.findViewById<ImageButton>(R.id.click_eight)
        val clickNine = view.findViewById<ImageButton>(R.id.click_nine)
        val clickTen = view.findViewById<ImageButton>(R.id.click_ten)
        val clickEleven = view.findViewById<ImageButton>(R.id.click_eleven)
        val clickOne = view.findViewById<ImageButton>(R.id.click_one)
        val clickTwo = view.findViewById<ImageButton>(R.id.click_two)
        val clickThree = view.findViewById<ImageButton>(R.id.click_three)
        val clickFour = view.findViewById<ImageButton>(R.id.click_four)
        val clickFive = view.findViewById<ImageButton>(R.id.click_five)

        promptText.setText(if (viewModelDelegate.enableSetup) R.string.lock_screen_set_pin else R.string.lock_screen_enter_pin)

        // Every button gets the same listener type with its own value. Values run from 0 to 11,
        // and click_ten and click_eleven send 10 and 11.
        clickZero.setOnClickListener(KeypadClickListener(this, 0))
        clickOne.setOnClickListener(KeypadClickListener(this, 1))
        clickTwo.setOnClickListener(KeypadClickListener(this, 2))
        clickThree.setOnClickListener(KeypadClickListener(this, 3))
        clickFour.setOnClickListener(KeypadClickListener(this, 4))
        clickFive.setOnClickListener(KeypadClickListener(this, 5))
        clickSix.setOnClickListener(KeypadClickListener(this, 6))
        clickSeven.setOnClickListener(KeypadClickListener(this, 7))
        clickEight.setOnClickListener(KeypadClickListener(this, 8))
        clickNine.setOnClickListener(KeypadClickListener(this, 9))
        clickTen.setOnClickListener(KeypadClickListener(this, 10))
        clickEleven.setOnClickListener(KeypadClickListener(this, 11))

        // Only the five key has a long-press action. It uses ClearPasswordLongClickListener with
        // this fragment and is added alongside its normal click listener.
        clickFive.setOnLongClickListener(ClearPasswordLongClickListener(this))

        val activity = requireActivity() as MainActivity

        // Any exception while hiding the ad is ignored, so the keypad view is still returned.
        try {
            activity.mainBannerAdLay.visibility = View.GONE
        } catch (e: Exception) {

        }

        return view
    }
}
