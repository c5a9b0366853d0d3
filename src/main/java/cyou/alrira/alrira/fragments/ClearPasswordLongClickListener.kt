/*
 * Long-pressing a view empties the lock screen's PIN field, trimming its last character until none
 * remain, and consumes the long click.
 */
package cyou.alrira.alrira.fragments

import android.view.View

class ClearPasswordLongClickListener(val fragment: LockScreenFragment) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        while (fragment.passwordField.text.length > 0) fragment.passwordField.text = fragment.passwordField.text.subSequence(0, (fragment.passwordField.text.length - 1))
        return true
    }
}
