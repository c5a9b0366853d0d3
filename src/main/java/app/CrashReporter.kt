/*
 * Handles an uncaught exception by starting the app's own log-uploader action in a new task. It
 * passes a fixed Game description, serialized to JSON, under the "game" extra. The thread and
 * throwable it receives are not passed along.
 */
package app

import android.content.Intent
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import kotlinx.serialization.json.Json

class CrashReporter : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        val uploader = Intent()
        uploader.setPackage(AlriRa.applicationContext!!.packageName)
        uploader.action = "cyou.alrira.runtime.loguploader"

        val dummyGame = Game(
            "AlriRa",
            "",
            "/data/data/cyou.alrira.alrira/files",
            "AlriRa.apk",
            "",
            "1.20.611-patreon",
            ""
        )

        uploader.putExtra("game", Json.encodeToString(Game.serializer(), dummyGame))
        uploader.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        AlriRa.applicationContext!!.startActivity(uploader)
    }
}
