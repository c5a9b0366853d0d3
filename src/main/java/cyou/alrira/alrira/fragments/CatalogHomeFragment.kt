/*
 * Builds the catalog home screen: it resets the locale, fills four horizontal game rows from lists
 * held by the hosting CatalogActivity, and shows either a signed-in welcome with avatar or an
 * anonymous welcome with a login button. The login button opens a bottom sheet that switches
 * between login and sign-up forms, checks the fields, and calls the activity's catalogApi on the
 * IO dispatcher, posting every view change back through runOnUiThread. The loginDialog field holds
 * whichever dialog dismissLoginDialog should close next; showStatusDialog overwrites it, so the
 * status dialog and the bottom sheet are closed by separate calls. The activity's lists and
 * catalogApi must be ready before onCreateView runs, because the rows and the welcome text are
 * built only once there.
 */
package cyou.alrira.alrira.fragments

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.CatalogActivity
import cyou.alrira.alrira.adapters.CatalogAdapter
import dialogs.SafeDialog
import java.lang.reflect.Field
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fragment whose views are looked up and filled only in onCreateView; the lateinit view fields
 * below must not be read before that call.
 */
class CatalogHomeFragment : Fragment() {
    lateinit var recentlyUpdatedGamesListView: RecyclerView
    lateinit var suggestedGamesListView: RecyclerView
    lateinit var popularGamesListView: RecyclerView
    lateinit var bestGamesListView: RecyclerView
    lateinit var welcomeTextView: MaterialTextView
    lateinit var userAvatar: AppCompatImageView
    lateinit var loginButton: MaterialButton
    /**
     * Holds the bottom sheet at first, but showStatusDialog replaces it with the status dialog, so
     * after that dismissLoginDialog closes only the status dialog.
     */
    private var loginDialog: MaterialDialog? = null

    /**
     * Picks a greeting from the current hour, taking the first range that matches: 0-4 and 22-23
     * give night, 5-11 morning (11 hits the morning range before the day range), 12-18 day, and
     * 19-21 evening.
     */
    fun greeting(): String {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return getString(
            when (hour) {
                in 0..4, in 22..24 -> R.string.greeting_night
                in 5..11 -> R.string.greeting_morning
                in 11..18 -> R.string.greeting_day
                in 19..24 -> R.string.greeting_evening
                else -> R.string.greeting_day
            }
        )
    }

    /**
     * Shows a dialog with one close button; it is used for both the API's lastError and the fixed
     * text "Unknown error".
     */
    fun showErrorDialog(message: String?) {
        MaterialDialog(requireContext()).show {
            message(text = message)
            positiveButton(R.string.close) {
                dismiss()
            }
        }
    }

    @Override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Sets the process default locale and the activity's base resources to the system language
        // alone, with no country, before the layout is inflated, so the strings resolved below
        // follow it.
        val activity = requireActivity()
        val locale = Locale(Resources.getSystem().configuration.locale.language)
        val config = activity.resources.configuration
        val newConfig = Configuration(config)
        Locale.setDefault(locale)
        newConfig.setLocale(locale)
        activity.baseContext.resources.updateConfiguration(
            newConfig, activity.baseContext.resources.displayMetrics
        )
        val layout = inflater.inflate(R.layout.fragment_catalog_home, container, false)
        // Resets the shared activity toolbar for this screen: no up button, the home title, and
        // every menu item shown again.
        with(requireActivity() as CatalogActivity) {
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(false)
                it.setHomeButtonEnabled(false)
                it.title = getString(R.string.home)
            }
            title = getString(R.string.home)
            val menu = toolbar.menu
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.isVisible = true
            }
        }
        // All seven views must exist in fragment_catalog_home; findViewById returns null for a
        // missing id, and assigning that to these non-null fields throws at once.
        recentlyUpdatedGamesListView = layout.findViewById(R.id.recentlyUpdatedGamesList)
        suggestedGamesListView = layout.findViewById(R.id.suggestedGamesList)
        popularGamesListView = layout.findViewById(R.id.popularGamesList)
        bestGamesListView = layout.findViewById(R.id.bestGamesList)
        welcomeTextView = layout.findViewById(R.id.welcome)
        userAvatar = layout.findViewById(R.id.user_avatar)
        loginButton = layout.findViewById(R.id.loginButton)

        val items = (requireActivity() as CatalogActivity).items
        // With no catalog items the fragment returns early, so the rows keep no adapter and the
        // welcome text, avatar and login button are left as the layout defines them.
        if (items.isEmpty()) return layout

        // Each RecyclerView gets its own LinearLayoutManager, because a layout manager can be
        // attached to only one RecyclerView at a time.
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = RecyclerView.HORIZONTAL
        recentlyUpdatedGamesListView.layoutManager = layoutManager
        // 0-14
        val recentlyUpdatedGames = (requireActivity() as CatalogActivity).firstList.take(15)
        val recentlyUpdatedGamesAdapter =
            CatalogAdapter(
                recentlyUpdatedGames,
                1
            )
        recentlyUpdatedGamesListView.adapter = recentlyUpdatedGamesAdapter

        val layoutManager2 = LinearLayoutManager(requireContext())
        layoutManager2.orientation = RecyclerView.HORIZONTAL
        suggestedGamesListView.layoutManager = layoutManager2
        // Unlike the other three rows, the suggested row is shown in full, with no take(15) limit.
        val suggestedGames = (requireActivity() as CatalogActivity).secondList
        val suggestedGamesAdapter = CatalogAdapter(suggestedGames, 1)
        suggestedGamesListView.adapter = suggestedGamesAdapter

        val layoutManager3 = LinearLayoutManager(requireContext())
        layoutManager3.orientation = RecyclerView.HORIZONTAL
        popularGamesListView.layoutManager = layoutManager3
        // 0-14
        val popularGames = (requireActivity() as CatalogActivity).thirdList.take(15)
        val popularGamesAdapter = CatalogAdapter(popularGames, 1)
        popularGamesListView.adapter = popularGamesAdapter

        val layoutManager4 = LinearLayoutManager(requireContext())
        layoutManager4.orientation = RecyclerView.HORIZONTAL
        bestGamesListView.layoutManager = layoutManager4
        // 0-14
        val bestGames = (requireActivity() as CatalogActivity).fourthList.take(15)
        val bestGamesAdapter = CatalogAdapter(bestGames, 1)
        bestGamesListView.adapter = bestGamesAdapter

        // A null catalogApi also gives a null user, so the screen then falls back to the anonymous
        // welcome.
        val user = (requireActivity() as CatalogActivity).catalogApi?.user

        user?.let {
            welcomeTextView.text = requireContext().resources.getString(
                R.string.welcome,
                it.username,
                greeting()
            )
            // The navbar is reached through the root view because it lives outside this fragment's
            // layout; selecting the profile item switches to that tab. CatalogActivity's layout has
            // no such bar in this version, so the tap does nothing.
            welcomeTextView.setOnClickListener {
                it.rootView.findViewById<BottomNavigationView?>(R.id.catalogNavbar)?.selectedItemId =
                    R.id.profile
            }
            // Signed in: show the avatar and hide the login button; the run branch below does the
            // reverse.
            userAvatar.visibility = View.VISIBLE
            loginButton.visibility = View.GONE
            val avatar = (requireActivity() as CatalogActivity).catalogApi?.getAvatar()
            val imageLoader = Coil.imageLoader(userAvatar.context)
            // Corner radius for the avatar in pixels; it stays 0, giving square corners, if the
            // lookup below throws.
            var radius = 0
            try {
                // Reads the dimension's resource id by reflection on the generated R.dimen class;
                // the field is static, so the argument passed to getInt is ignored.
                val field: Field = R.dimen::class.java.getDeclaredField("_16sdp")
                val dimenId = field.getInt(field)
                radius = AlriRa.applicationContext.resources.getDimension(dimenId).roundToInt()
            } catch (e: Exception) {
                // radius stays 0 if the dimension can't be resolved
            }
            // Coil loads the avatar straight into userAvatar, rounded by the radius found above,
            // and enqueue returns at once without waiting.
            val imageRequest = ImageRequest.Builder(userAvatar.context)
                .data(avatar)
                .target(userAvatar)
                .transformations(RoundedCornersTransformation(radius.toFloat()))
                .build()
            imageLoader.enqueue(imageRequest)
        } ?: kotlin.run {
            welcomeTextView.text = requireContext().resources.getString(
                R.string.welcome_anonymous,
                greeting()
            )
            // The anonymous welcome text gets the same tap handler as in the signed-in branch.
            welcomeTextView.setOnClickListener {
                it.rootView.findViewById<BottomNavigationView?>(R.id.catalogNavbar)?.selectedItemId =
                    R.id.profile
            }
            userAvatar.visibility = View.GONE
            loginButton.visibility = View.VISIBLE
            // Each tap builds a new bottom sheet from layout_loginform and stores it in
            // loginDialog.
            loginButton.setOnClickListener {
                loginDialog = MaterialDialog(requireContext(), BottomSheet(LayoutMode.WRAP_CONTENT)).show {
                    customView(R.layout.layout_loginform)
                    cornerRadius(16f)
                    // Not cancelable, so the sheet closes only by dismiss() after a successful
                    // login; after a failed login or a sign-up it stays open.
                    cancelable(false)
                    // Every form view is looked up once here, and the click handlers below capture
                    // these references.
                    val loginLayout = getCustomView().findViewById<ConstraintLayout>(R.id.loginLayout)
                    val signupLayout = getCustomView().findViewById<ConstraintLayout>(R.id.signupLayout)
                    val usernameField = getCustomView().findViewById<TextInputEditText>(R.id.usernameFormField)
                    val usernameTIL = getCustomView().findViewById<TextInputLayout>(R.id.usernameFormFieldTIL)
                    val passwordField = getCustomView().findViewById<TextInputEditText>(R.id.passwordFormField)
                    val passwordTIL = getCustomView().findViewById<TextInputLayout>(R.id.passwordFormFieldTIL)
                    val submitButton = getCustomView().findViewById<MaterialButton>(R.id.loginButtonForm)
                    val signupEmailTv = getCustomView().findViewById<MaterialTextView>(R.id.signupEmailTv)
                    val signupUsernameField = getCustomView().findViewById<TextInputEditText>(R.id.signupUsernameFormField)
                    val signupUsernameTIL = getCustomView().findViewById<TextInputLayout>(R.id.signupUsernameFormFieldTIL)
                    val signupPasswordField = getCustomView().findViewById<TextInputEditText>(R.id.signupPasswordFormField)
                    val signupPasswordTIL = getCustomView().findViewById<TextInputLayout>(R.id.signupPasswordFormFieldTIL)
                    val emailTextField = getCustomView().findViewById<TextInputEditText>(R.id.emailFormField)
                    val emailTIL = getCustomView().findViewById<TextInputLayout>(R.id.emailFormFieldTIL)
                    val signupButton = getCustomView().findViewById<MaterialButton>(R.id.signupButtonForm)
                    val loginTv = getCustomView().findViewById<MaterialTextView>(R.id.haveAccountTv)

                    // The two text links swap between the login and sign-up forms inside the same
                    // sheet by flipping the visibility of the two layouts.
                    signupEmailTv.setOnClickListener {
                        loginLayout.visibility = View.GONE
                        signupLayout.visibility = View.VISIBLE
                    }

                    // Both errors are cleared and then each field is checked on its own, so an
                    // empty username and an empty password are flagged at the same time before
                    // anything is sent.
                    submitButton.setOnClickListener {
                        usernameTIL.error = null
                        passwordTIL.error = null
                        var err = false
                        if (usernameField.text.isNullOrEmpty()) {
                            usernameTIL.error = requireContext().resources.getString(R.string.username_fill_error)
                            err = true
                        }
                        if (passwordField.text.isNullOrEmpty()) {
                            passwordTIL.error = requireContext().resources.getString(R.string.password_fill_error)
                            err = true
                        }

                        if (err) {
                            return@setOnClickListener
                        }

                        //login with username / password
                        val username = usernameField.text?.toString()
                        val password = passwordField.text?.toString()
                        // The network call runs on the IO dispatcher; each view change inside is
                        // posted back with runOnUiThread.
                        lifecycleScope.launch(Dispatchers.IO) {
                            try {
                                (requireActivity() as CatalogActivity).runOnUiThread {
                                    // showStatusDialog points loginDialog at the status dialog, so
                                    // the later dismissLoginDialog calls close that dialog, not
                                    // the sheet.
                                    showStatusDialog(R.string.login_loading)
                                }

                                // The empty checks above rule out null text, so the !! here cannot
                                // throw; a null catalogApi yields null and takes the failure
                                // branch.
                                val user =
                                    (requireActivity() as CatalogActivity).catalogApi?.login(
                                        username!!,
                                        password!!
                                    )

                                if (user != null) {
                                    (requireActivity() as CatalogActivity).runOnUiThread {
                                        // dismiss() here resolves to the bottom sheet, the
                                        // receiver of the show block, because a Fragment has no
                                        // dismiss method.
                                        dismiss()
                                        // Repeats the signed-in setup from onCreateView: welcome
                                        // text, avatar shown, login button hidden, and the rounded
                                        // avatar load.
                                        welcomeTextView.text =
                                            requireContext().resources.getString(
                                                R.string.welcome,
                                                user.username,
                                                greeting()
                                            )
                                        userAvatar.visibility = View.VISIBLE
                                        loginButton.visibility = View.GONE
                                        val avatar = (requireActivity() as CatalogActivity).catalogApi?.getAvatar()
                                        val imageLoader = Coil.imageLoader(userAvatar.context)
                                        var radius = 0
                                        try {
                                            val field: Field = R.dimen::class.java.getDeclaredField("_16sdp")
                                            val dimenId = field.getInt(field)
                                            radius = AlriRa.applicationContext.resources.getDimension(dimenId).roundToInt()
                                        } catch (e: Exception) {
                                            // radius stays 0 if the dimension can't be resolved
                                        }
                                        val imageRequest = ImageRequest.Builder(userAvatar.context)
                                            .data(avatar)
                                            .target(userAvatar)
                                            .transformations(RoundedCornersTransformation(radius.toFloat()))
                                            .build()
                                        imageLoader.enqueue(imageRequest)
                                        // Closes the status dialog that loginDialog now points to.
                                        dismissLoginDialog()
                                    }
                                } else {
                                    (requireActivity() as CatalogActivity).runOnUiThread {
                                        // On failure only the status dialog closes; the sheet
                                        // stays open for another try, and the error shown is the
                                        // API's lastError.
                                        dismissLoginDialog()
                                        showErrorDialog((requireActivity() as CatalogActivity).catalogApi?.lastError)
                                    }
                                }
                            } catch (e: Exception) {
                                // The catch block reaches the activity through activity with as?,
                                // which yields null once the fragment is detached, where
                                // requireActivity would throw again.
                                e.printStackTrace()
                                (this@CatalogHomeFragment.activity as? CatalogActivity)?.runOnUiThread {
                                    dismissLoginDialog()
                                    showErrorDialog("Unknown error")
                                }
                            }
                        }
                    }

                    loginTv.setOnClickListener {
                        signupLayout.visibility = View.GONE
                        loginLayout.visibility = View.VISIBLE
                    }

                    // Sign-up checks three fields; each starts cleared so that only the current
                    // problems are shown.
                    signupButton.setOnClickListener {
                        signupUsernameTIL.error = null
                        signupPasswordTIL.error = null
                        emailTIL.error = null
                        var err = false
                        if (signupUsernameField.text.isNullOrEmpty()) {
                            signupUsernameTIL.error = requireContext().resources.getString(R.string.username_fill_error)
                            err = true
                        }
                        if (signupPasswordField.text.isNullOrEmpty()) {
                            signupPasswordTIL.error = requireContext().resources.getString(R.string.password_fill_error)
                            err = true
                        }
                        if (emailTextField.text.isNullOrEmpty()) {
                            emailTIL.error = requireContext().resources.getString(R.string.email_fill_error)
                            err = true
                        } else if (!Regex("^(?=.{1,64}@)[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*@[^-][A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$").matches(
                                emailTextField.text.toString()
                            )
                        ) {
                            emailTIL.error = requireContext().resources.getString(R.string.email_fill_error)
                            err = true
                        }

                        if (err) {
                            return@setOnClickListener
                        }

                        //register with email
                        val username = signupUsernameField.text?.toString()
                        val password = signupPasswordField.text?.toString()
                        val email = emailTextField.text?.toString()
                        // Registration follows the same pattern as login: status dialog, API call
                        // on IO, and UI changes posted back.
                        lifecycleScope.launch(Dispatchers.IO) {
                            try {
                                (requireActivity() as CatalogActivity).runOnUiThread {
                                    showStatusDialog(R.string.register_loading)
                                }

                                // The !! calls cannot throw because all three fields passed the
                                // empty checks; the result is compared with true because a null
                                // catalogApi yields null.
                                val result = (requireActivity() as CatalogActivity).catalogApi?.register(
                                    username!!,
                                    password!!,
                                    email!!
                                )

                                // On success the sheet returns to the login form so the new
                                // account can sign in; there is no automatic login.
                                if (result == true) {
                                    (requireActivity() as CatalogActivity).runOnUiThread {
                                        loginLayout.visibility = View.VISIBLE
                                        signupLayout.visibility = View.GONE
                                        dismissLoginDialog()
                                    }
                                } else {
                                    (requireActivity() as CatalogActivity).runOnUiThread {
                                        dismissLoginDialog()
                                        showErrorDialog((requireActivity() as CatalogActivity).catalogApi?.lastError)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                (this@CatalogHomeFragment.activity as? CatalogActivity)?.runOnUiThread {
                                    dismissLoginDialog()
                                    showErrorDialog("Unknown error")
                                }
                            }
                        }
                    }
                }
            }
        }
        return layout
    }

    /**
     * Clears the field after closing so that a second call does nothing until another dialog is
     * stored.
     */
    private fun dismissLoginDialog() {
        loginDialog?.let {
            it.dismiss()
            loginDialog = null
        }
    }

    /**
     * Replaces loginDialog with a non-cancelable status dialog; the message is set only when the
     * layout has a view with the title id, and otherwise the dialog shows no text.
     */
    private fun showStatusDialog(@StringRes str: Int) {
        loginDialog = SafeDialog(requireContext()).customView(R.layout.dialog_login_status).also {
            it.cancelable(false)
            it.getCustomView().findViewById<MaterialTextView>(R.id.title)?.also { title ->
                title.setText(str)
                title.visibility = View.VISIBLE
            }
        }
        loginDialog?.show()
    }
}
