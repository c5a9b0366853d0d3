/*
 * Collects, in one Runnable keyed by an integer, the UI-thread steps that other callbacks post
 * after navigation, permission and backup work. Actions 0 and 1 navigate to the same destination
 * with an empty bundle. Actions 2 and 6 show the storage permission dialog. Actions 3 and 4 show
 * the restore success and failure dialogs, and 5 shows the backup failure dialog.
 * IntentResultHandler posts 3 or 4, ZipCleanupCallback posts 5, and PermissionDialogCallback posts
 * 0.
 */
package cyou.alrira.alrira.activities

import androidx.core.os.bundleOf
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.utilities.DialogActionCallback
import cyou.alrira.commons.models.getBooleanSetting
import dialogs.SafeDialog
import java.util.ArrayList

/**
 * Runs one UI step chosen by action. Any action above 6 falls to the notification prompt.
 */
class MainUiRunnable(private val activity: MainActivity, private val action: Int) : Runnable {

    override fun run() {
        when (action) {
            0 -> {
                // With no entries the else branch is never taken, so bundleOf receives no pairs
                // and the destination gets an empty Bundle.
                val map = emptyMap<String, Any?>()
                val pairs: Array<Pair<String, Any?>> = if (map.isEmpty()) {
                    arrayOf()
                } else {
                    val list = ArrayList<Pair<String, Any?>>(map.size)
                    for ((key, value) in map) {
                        list.add(Pair(key, value))
                    }
                    list.toTypedArray()
                }
                val bundle = bundleOf(*pairs)
                activity.navController.navigate(2131296336, bundle)
            }

            1 -> {
                val navController = activity.navController
                val map = emptyMap<String, Any?>()
                val pairs: Array<Pair<String, Any?>> = if (map.isEmpty()) {
                    arrayOf()
                } else {
                    val list = ArrayList<Pair<String, Any?>>(map.size)
                    for ((key, value) in map) {
                        list.add(Pair(key, value))
                    }
                    list.toTypedArray()
                }
                navController.navigate(2131296336, bundleOf(*pairs))
            }

            2 -> activity.showStoragePermissionDialog()

            // Success dialog after a restore. It cannot be cancelled, so the user must press the
            // positive button, whose DialogButtonCallback with action 0 decides what follows.
            3 -> {
                val dialog = SafeDialog(activity.translatedActivity)
                dialog.title(2131886681)
                dialog.message(text = activity.translatedActivity.getString(2131886684))
                dialog.cancelable(false)
                dialog.positiveButton(2131886680, click = DialogButtonCallback(dialog, activity, 0))
                dialog.show()
            }

            // Failure dialog after a restore. The cause has already been logged by
            // IntentResultHandler before this is posted.
            4 -> {
                val dialog = SafeDialog(activity.translatedActivity)
                dialog.title(2131886681)
                dialog.message(2131886682)
                dialog.show()
            }

            // Failure dialog after a backup, posted by ZipCleanupCallback once the job has failed.
            5 -> {
                val dialog = SafeDialog(activity.translatedActivity)
                dialog.title(2131886146)
                dialog.message(2131886148)
                dialog.show()
            }

            6 -> activity.showStoragePermissionDialog()

            else -> {
                // Ask for the notification permission unless the user turned notifications off.
                if (!getBooleanSetting(AlriRa.settings.app, "hideNotifications", false)) {
                    // Not cancelable, so the user must choose. The positive button requests the
                    // notification permission through PermissionDialogCallback action 6; the
                    // negative button goes to DialogActionCallback with action 3.
                    val dialog = MaterialDialog(activity)
                    dialog.cancelable(false)
                    dialog.message(2131886604)
                    dialog.positiveButton(2131886120, click = PermissionDialogCallback(activity, 6))
                    dialog.negativeButton(2131886308, click = DialogActionCallback(dialog, 3))
                    dialog.show()
                }
            }
        }
    }
}
