/*
 * Loads the game into the activity's web view on whichever thread runs it: mode 0 from the local
 * server on port 4263, any other mode by reading index.html from the game folder and handing the
 * reader to loadHtml.
 */
package cyou.alrira.alrira.html

import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class TyranoStartTask(private val activity: TyranoActivity, private val v: Int): Runnable {
    override fun run() {
        // The player was closed while its files were being cached: its web view is gone.
        if (activity.isFinishing || activity.isDestroyed) return
        when(v){
            0 -> {
                activity.webview.loadUrl("http://127.0.0.1:4263/index.html")
                // The installed handler logs message, url, line, column and error to the console
                // and returns true, which stops the default error reporting.
                activity.webview.evaluateJavascript("window.onerror = function(msg, url, line, col, error) { " +
                        "var extra = !col ? '' : '\\ncolumn: ' + col; " +
                        "extra += !error ? '' : '\\nerror: ' + error; " +
                        "console.log(\"Error: \" + msg + \"\\nurl: \" + url + \"\\nline: \" + line + extra); " +
                        "var suppressErrorAlert = true; " +
                        "return suppressErrorAlert; " +
                        "};", null
                )
            }
            else -> {
                try{
                    val file = File("${activity.game.folder}${File.separator}index.html")
                    val inputStream = FileInputStream(file)
                    // The file is decoded as UTF-8, and use closes the reader once loadHtml
                    // returns; any failure is only logged, so the web view keeps what it showed.
                    BufferedReader(InputStreamReader(inputStream, "UTF-8")).use { activity.loadHtml(it) }
                } catch (e: Exception){
                    Log.d("AlriRa", Log.getStackTraceString(e))
                }
            }
        }
    }
}
