/*
 * Reacts to a permission-related choice by action code. It can open the app settings, close the
 * task, open the all-files access screen, or launch the runtime permission request for storage or
 * notifications. It ignores the argument passed to invoke, so the same class works both as a
 * dialog button click and as a completion handler. Actions 1, 3 and 5 all end the task with
 * finishAffinity.
 */
package cyou.alrira.alrira.activities

import android.content.Intent
import android.net.Uri
import android.os.Build

// Serves both as a dialog button callback and, for the last action, as a job completion handler.
class PermissionDialogCallback(private val activity: MainActivity, private val action: Int) : (Any?) -> Unit {

    override operator fun invoke(argument: Any?) {
        when (action) {
            0 -> activity.openAppSettings()

            1 -> activity.finishAffinity()

            // Tries the per-app all-files access screen first, then the general all-files access
            // list, then the app settings page. Each later step runs only if the previous
            // startActivity threw.
            2 -> {
                try {
                    val intent = Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION")
                    intent.addCategory("android.intent.category.DEFAULT")
                    // Builds a package:<name> Uri so the settings screen opens for this app rather
                    // than as a list.
                    intent.data = Uri.parse(
                        String.format("package:%s", activity.applicationContext.packageName)
                    )
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    try {
                        val intent = Intent()
                        intent.action = "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"
                        activity.startActivity(intent)
                    } catch (fallbackError: Exception) {
                        activity.openAppSettings()
                    }
                }
            }

            3 -> activity.finishAffinity()

            4 -> {
                // From SDK 33 the three media read permissions are requested; on older versions,
                // the legacy storage read and write pair. The result arrives through the
                // activity's permissionLauncher.
                activity.permissionLauncher.launch(
                    if (Build.VERSION.SDK_INT >= 33) {
                        arrayOf(
                            "android.permission.READ_MEDIA_AUDIO",
                            "android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VIDEO"
                        )
                    } else {
                        arrayOf(
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                    }
                )
            }

            5 -> activity.finishAffinity()

            // Only reached from the notification prompt's positive button in MainUiRunnable.
            6 -> activity.permissionLauncher.launch(arrayOf("android.permission.POST_NOTIFICATIONS"))

            else -> activity.runOnUiThread(MainUiRunnable(activity, 0))
        }
    }
}
