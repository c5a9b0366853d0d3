package cyou.alrira.alrira.fragments

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
