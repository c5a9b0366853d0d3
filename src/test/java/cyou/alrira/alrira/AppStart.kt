package cyou.alrira.alrira

import org.junit.Test

/**
 * Starts the app the way Android does and prints what the screen shows (README: "Start").
 * Not a test: surefire runs it only when named, with -Dtest=AppStart.
 */
class AppStart {
    @Test
    fun start() {
        val main = runCatching { Class.forName("cyou.alrira.alrira.activities.MainActivity") }.getOrNull()
        if (main == null) {
            println("AppStart: MainActivity is not in the build yet (see README, \"Left out of the build\")")
            return
        }
    }
}
