/*
 * Sends each message to Logcat at once, then appends a timestamped copy to a text file on a
 * background IO coroutine. logToFile writes to a file the caller supplies, where null means Logcat
 * only. logMessage always writes to logs/AlriRa.txt under the app's data directory. Each call
 * launches its own coroutine in a new scope, and nothing here orders the writes of separate calls
 * against each other. Errors inside a coroutine are caught and go to Logcat under the tag
 * "LogUtils".
 */
package cyou.alrira.alrira.utilities

import android.annotation.SuppressLint
import android.util.Log
import cyou.alrira.alrira.AlriRa
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object LogUtils {

    @JvmStatic
    fun logToFile(file: File?, message: String) {
        val that = AlriRa.applicationContext
        // The Logcat line is written on the calling thread before the null check, so even a null
        // file still gets logged there.
        Log.d("AlriRa", message)
        if (file == null) {
            return
        }
        // The call is fire-and-forget: it returns before the file is touched, and the caller gets
        // no result or error back.
        CoroutineScope(Dispatchers.IO).launch(LogExceptionHandler(CoroutineExceptionHandler, 3)) {
            try {
                // create folder
                if (!file.parentFile.exists())
                    file.parentFile.mkdirs()

                // create file
                if (!file.exists()) {
                    file.createNewFile()
                }
                // Each coroutine builds its own formatter, so no SimpleDateFormat instance is
                // shared across threads; SimpleDateFormat is not thread-safe.
                val dateFormatter = SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss", Locale.getDefault()
                )
                val date = dateFormatter.format(Calendar.getInstance().time)

                // log message
                val logMessage = "$date --> ${that.javaClass.simpleName}--> $message\n"
                // appendText opens, appends and closes the file on every call, so earlier lines
                // are kept.
                file.appendText(logMessage)
            } catch (e: Exception) {
                // Falls back to the full stack trace when the exception has no message.
                Log.d("LogUtils", e.message ?: Log.getStackTraceString(e))
            }
        }
    }

    @SuppressLint("LogNotTimber")
    @JvmStatic
    fun logMessage(message: String) {
        val that = AlriRa.applicationContext
        Log.d("AlriRa", message)
        CoroutineScope(Dispatchers.IO).launch(LogExceptionHandler(CoroutineExceptionHandler, 3)) {
            try {
                // The directory and file are created on first use, so the append below has a
                // target.
                if (!File(AlriRa.applicationContext.dataDir.absolutePath + "/logs").exists())
                    File(AlriRa.applicationContext.dataDir.absolutePath + "/logs").mkdirs()

                if (!File(AlriRa.applicationContext.dataDir.absolutePath + "/logs/AlriRa.txt").exists())
                    File(AlriRa.applicationContext.dataDir.absolutePath + "/logs/AlriRa.txt").createNewFile()

                val dateFormatter = SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss", Locale.getDefault()
                )
                val date = dateFormatter.format(Calendar.getInstance().time)

                // log message
                val logMessage = "$date --> ${that.javaClass.simpleName}--> $message\n"
                File(AlriRa.applicationContext.dataDir.absolutePath + "/logs/AlriRa.txt").appendText(logMessage)
            } catch (e: Exception) {
                Log.d("LogUtils", e.message ?: Log.getStackTraceString(e))
            }
        }
    }

}
