/*
 * Handles a tap on the installer's buttons. Mode 0 hides both buttons and runs installGame on an
 * IO coroutine, targeting the game's folder under external storage. Any other mode closes the
 * installer and opens MainActivity.
 */
package cyou.alrira.alrira.installer

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Environment
import android.view.View
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.html.HtmlCoroutineHandler
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InstallerClickListener(
    private val activity: InstallerActivity,
    private val mode: Int) :
    View.OnClickListener {

    @SuppressLint("SetTextI18n")
    override fun onClick(view: View?) {

        when(mode){
            0->{
                // Hiding the buttons keeps a second tap from starting another install while this
                // one runs.
                activity.installButton.visibility = View.INVISIBLE
                activity.cancelButton.visibility = View.INVISIBLE
                val path = Environment.getExternalStorageDirectory().absolutePath +
                        "/AlriRa/games/${activity.manifest?.id}"
                val parent = File(path)

                // The handler joins the coroutine context together with the target folder, so it
                // travels with the installGame job.
                val err = HtmlCoroutineHandler(activity, parent)
                CoroutineScope(Dispatchers.IO).launch(err) {
                    installGame(parent, activity, path)
                }

            }
            else ->{
                // Calling finish before starting MainActivity keeps the installer screen off the
                // back stack.
                activity.finish()
                activity.startActivity(Intent(activity, MainActivity::class.java))
            }
        }

    }


}
