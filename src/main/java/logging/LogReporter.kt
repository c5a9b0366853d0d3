/*
 * Builds a plain-text diagnostic report for a game and uploads it, and also runs a few other
 * posted jobs chosen by an integer mode. Mode 0 decodes the game from an Intent extra and joins
 * app, device, memory, storage, logcat and game-folder sections into one string, then logs it and
 * POSTs it as JSON. Mode 1 rethrows a fragment strict-mode violation, and modes 3 and 4 post one
 * notification per update. Target and argument must have the types the mode expects, or the casts
 * throw ClassCastException; any other mode does nothing.
 */
package logging

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.strictmode.Violation
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.notification.UpdateNotification
import cyou.alrira.alrira.services.UpdateService
import cyou.alrira.alrira.services.UpdateWorker
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import org.json.JSONObject

class LogReporter(val target: Any?, val mode: Int, val argument: Any?) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val activity = target as Activity
                val intent = argument as Intent
                // Despite its name, this holds the whole game JSON that the decoder below parses;
                // it is null when the extra is missing.
                val gameId = intent.getStringExtra("game")

                val context = activity.applicationContext


                // Blank game filled from the "game" extra's JSON. If decoding throws, the error is
                // printed and the blank fields go into the report.
                var game = Game("", "", "", "", "", "", "", false, 0L, 0, false, "")

                // A missing extra makes gameId!! throw NullPointerException, which the catch also
                // absorbs, so the blank game is used then too.
                try {
                    game = Json.decodeFromString(Game.serializer(), gameId!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                var log = ""

                //Add ID
                log = "$log$timeStamp\n"

                //App Info
                log = log + "======App Info======\n" + "Package Name: " + context.packageName + "\n"
                // If the package lookup fails, the Version line is left out and the section still
                // closes normally.
                try {
                    val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    log = log + "Version: " + pInfo.versionName + "\n"
                }
                catch (e: PackageManager.NameNotFoundException){
                    Log.d("LogGenerator", e.toString())
                }
                log += "=======================\n"

                //Device Info
                log += "======Device Info======\n" +
                        "Model: ${Build.MODEL}\n" +
                        "Manufacturer: ${Build.MANUFACTURER}\n" +
                        "Brand: ${Build.BRAND}\n" +
                        "SDK: ${Build.VERSION.SDK_INT}\n" +
                        "Hardware: ${Build.HARDWARE}\n" +
                        "Board: ${Build.BOARD}\n" +
                        "Supported ABIs: ${Arrays.toString(Build.SUPPORTED_ABIS)}\n"

                val memoryInfo: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
                val activityManager:ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(memoryInfo)

                log += "Available RAM: ${Formatter.formatFileSize(context, memoryInfo.availMem)}\n" +
                        "Total RAM: ${Formatter.formatFileSize(context, memoryInfo.totalMem)}\n"

                val externalStorage = StatFs(Environment.getExternalStorageDirectory().path)

                // Sizes are computed as Long bytes: for example, 4096-byte blocks with 1,000,000
                // available give 4,096,000,000, which would overflow an Int.
                val availableExternalStorage = externalStorage.blockSizeLong * externalStorage.availableBlocksLong
                val totalExternalStorage = externalStorage.blockSizeLong * externalStorage.blockCountLong

                log += "Available Storage: ${Formatter.formatFileSize(context, availableExternalStorage)}\n" +
                        "Total Storage: ${Formatter.formatFileSize(context, totalExternalStorage)}\n" +
                        "=======================\n"

                //System Logs
                var logcat: String
                try {
                    // Run logcat command and collect output
                    val process = Runtime.getRuntime().exec("logcat -d") // -d flag dumps the log and exits
                    val bufferedReader = BufferedReader(
                        InputStreamReader(process.inputStream)
                    )

                    val logOutput = StringBuilder()
                    var line: String?
                    bufferedReader.use {
                        // The output is drained fully before waitFor, so the child never blocks on
                        // a full pipe while this thread waits for it to exit.
                        while (bufferedReader.readLine().also { line = it } != null) {
                            logOutput.append(line)
                            logOutput.append("\n")
                        }
                    }
                    process.waitFor()
                    process.destroy()

                    logcat = "======Logcat======\n$logOutput\n"
                    logcat += "==================\n"
                    // Clearing every buffer after the dump means a later report's logcat starts
                    // from this point instead of repeating these lines.
                    val clearProcess = Runtime.getRuntime().exec("logcat -b all -c") //Clear existing logs
                    clearProcess.waitFor()
                    clearProcess.destroy()

                } catch (e: Exception) {
                    Log.d("LogGenerator", e.toString())
                    logcat = ""
                }
                log += logcat

                //Game Info
                val gameDir = File(game.folder!!)

                var logList = ""
                // Only the folder's direct entries are examined, not subfolders; when listFiles
                // returns null, the EXE list stays empty and no files are attached.
                var files = gameDir.listFiles()
                log = log + "======Game Info======\n" +
                        "Title: ${game.title}\n" +
                        "Version: ${game.version}\n" +
                        "Type: ${game.type}\n" +
                        "Exec File: ${game.execFile}\n" +
                        "Folder: ${game.folder}\n"

                log += "EXE files: "
                if (files != null){
                    for (f in files){
                        // The test has no dot, so any lowercase name ending in those three letters
                        // matches, e.g. Game.EXE and also notepad_exe; matches are joined with
                        // semicolons.
                        if (f.name.lowercase().endsWith("exe")){
                            log += f.name + ";"
                        }

                        // Attached when the lowercase name contains log, error or trace and ends
                        // with txt, so Errors.TXT qualifies but log.ini does not.
                        if (((f.name.lowercase().contains("log") || f.name.lowercase().contains("error")) || f.name.lowercase().contains("trace")) && (f.name.lowercase().endsWith("txt"))){
                            try {
                                val stringBuilder = StringBuilder()
                                BufferedReader(FileReader(f)).use { bufferedReader ->
                                    var line = bufferedReader.readLine()
                                    while (line != null) {
                                        stringBuilder.append(line)
                                        stringBuilder.append(System.lineSeparator())
                                        line = bufferedReader.readLine()
                                    }
                                }
                                // The header and content are added only after the whole file was
                                // read, so a read failure adds nothing for that file.
                                logList += "------${f.name}------\n"
                                logList += stringBuilder.toString()
                                logList += "------------\n"

                            }
                            catch (e: Exception) {
                                Log.d("LogGenerator", e.toString())
                            }
                        }

                        // Matched case-insensitively against the full name, but the header is
                        // always written as Game.ini whatever the file's real case.
                        if (f.name.lowercase().contentEquals("game.ini")){
                            try {
                                val stringBuilder = StringBuilder()
                                BufferedReader(FileReader(f)).use { bufferedReader ->
                                    var line = bufferedReader.readLine()
                                    while (line != null) {
                                        stringBuilder.append(line)
                                        stringBuilder.append(System.lineSeparator())
                                        line = bufferedReader.readLine()
                                    }
                                }
                                logList += "------Game.ini------\n"
                                logList += stringBuilder.toString()
                                logList += "------------\n"

                            }
                            catch (e: Exception) {
                                Log.d("LogGenerator", e.toString())
                            }
                        }
                    }
                }

                log += "\n"

                //Wrapping up
                log += "$logList\n"
                log += "=====================\n"

                Log.d("Data", log)

                //Log Uploader
                try {
                    // The report is sent as one JSON object whose log field holds the whole text;
                    // JSONObject escapes the newlines and quotes.
                    val jsonObject = JSONObject()
                    jsonObject.put("log", log)
                    val url = URL("https://reports.example/submit.php")
                    val con = url.openConnection() as HttpURLConnection
                    con.requestMethod = "POST"
                    con.doOutput = true
                    con.setRequestProperty("Content-Type", "application/json")
                    // writeBytes writes only the low eight bits of each char of the JSON text.
                    DataOutputStream(con.outputStream).use { os ->
                        os.writeBytes(jsonObject.toString())
                        os.flush()
                        // Reading responseCode sends the request and waits for the reply; the code
                        // itself is ignored and any network error is only logged.
                        con.responseCode
                    }
                } catch (e: Exception) {
                    Log.d("LogUploader", e.toString())
                }
            }
            // Logs the violation with the fragment name, then throws it out of run, so whatever
            // runs this task receives the exception.
            1 -> {
                val fragmentName = target as String
                val violation = argument as Violation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                throw violation
            }
            // Each element must be an UpdateService.Update or the cast throws; every update gets
            // its own UpdateNotification, and one whose notification is still null after build is
            // skipped.
            3 -> {
                val service = target as UpdateService
                val updates = argument as ArrayList<*>
                val size = updates.size
                var index = 0
                while (index < size) {
                    val update = updates[index] as UpdateService.Update
                    index++
                    val updateNotification = UpdateNotification(service, update)
                    updateNotification.build()
                    val sender = NotificationManagerCompat.from(service)
                    val notification = updateNotification.notification
                    if (notification != null) {
                        sender.notify(updateNotification.id, notification)
                    }
                }
            }
            // Same as mode 3, but notifications are built and posted with the worker's context.
            4 -> {
                val worker = target as UpdateWorker
                val updates = argument as ArrayList<*>
                val size = updates.size
                var index = 0
                while (index < size) {
                    val update = updates[index] as UpdateService.Update
                    index++
                    val workerContext = worker.context
                    val updateNotification = UpdateNotification(workerContext, update)
                    updateNotification.build()
                    val sender = NotificationManagerCompat.from(workerContext)
                    val notification = updateNotification.notification
                    if (notification != null) {
                        sender.notify(updateNotification.id, notification)
                    }
                }
            }
        }
    }
}
