/*
 * Callback whose behaviour is fixed by v: 0 schedules TyranoStartTask on the UI thread, mode 0
 * with the node wrapper and mode 1 without it; any other v destroys the web view and finishes the
 * activity.
 */
package cyou.alrira.alrira.html

import com.afollestad.materialdialogs.MaterialDialog

class TyranoCallback(private val activity: TyranoActivity, private val v: Int) : (Any?) -> Unit {

    override fun invoke(it: Any?) {
        when(v){
            0 -> {
                @Suppress("UNUSED_VARIABLE")
                val error = it as Throwable?

                if((activity.useNodeWrapper.value as Boolean)){
                    activity.runOnUiThread(TyranoStartTask(activity, 0))
                } else {
                    activity.runOnUiThread(TyranoStartTask(activity, 1))
                }
            }
            else -> {
                // Throws ClassCastException if the argument is not a MaterialDialog, before
                // anything is torn down.
                val d = it as MaterialDialog
                activity.webview.destroy()
                activity.finish()
            }
        }
    }
}
