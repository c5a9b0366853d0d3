package cyou.alrira.alrira.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.alrira.activities.CatalogActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginSubmitListener(
    private val nameLayout: TextInputLayout,
    private val emailLayout: TextInputLayout,
    private val passwordLayout: TextInputLayout,
    private val confirmPasswordLayout: TextInputLayout,
    private val fragment: CatalogHomeFragment,
    private val formLayout: ConstraintLayout,
    private val progressLayout: ConstraintLayout
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val name = nameLayout.editText?.text?.toString()
        val email = emailLayout.editText?.text?.toString()
        val password = passwordLayout.editText?.text?.toString()
        val confirmPassword = confirmPasswordLayout.editText?.text?.toString()

        // Only the two password fields are compared. If both edit texts are missing, null == null
        // also counts as a match. Name and email are not checked here.
        if (password == confirmPassword) {
            // The values are captured on the main thread above, and only submitSignup runs on IO.
            CoroutineScope(Dispatchers.IO).launch {
                submitSignup(fragment, name, password, email, formLayout, progressLayout)
            }
        } else {
            fragment.showErrorDialog("Passwords don't match.")
        }
    }
}

/**
 * Signs up with the catalog API on the calling (IO) thread. On the main thread the dialog then goes
 * back to its sign-in page (formLayout), where the new account can sign in, or the API's error is
 * shown and the sign-up page (progressLayout) stays.
 */
suspend fun submitSignup(
    fragment: CatalogHomeFragment,
    name: String?,
    password: String?,
    email: String?,
    formLayout: ConstraintLayout,
    progressLayout: ConstraintLayout,
) {
    val api = (fragment.requireActivity() as CatalogActivity).catalogApi
    val result = api?.register(name.orEmpty(), password.orEmpty(), email.orEmpty())
    withContext(Dispatchers.Main) {
        if (result == true) {
            formLayout.visibility = View.VISIBLE
            progressLayout.visibility = View.GONE
        } else {
            fragment.showErrorDialog(api?.lastError)
        }
    }
}
