package app.tasks

import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.core.graphics.drawable.IconCompat
import androidx.core.util.Consumer
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.DismissDialogAction
import cyou.alrira.alrira.adapters.GameListAdapter
import cyou.alrira.alrira.utilities.RuntimeTask
import dialogs.SafeDialog
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

/**
 * Holds three untyped slots whose meaning depends on taskId. The chosen branch casts each slot:
 * 0 runs a call and posts its result to a consumer, 2 shows the "game library missing" dialog, 3
 * pins a home-screen shortcut.
 */
class DeferredActionRunnable : Runnable {

    val taskId: Int
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null

    constructor(taskId: Int, first: Any?, second: Any?, third: Any?) {
        this.taskId = taskId
        this.first = first
        this.second = second
        this.third = third
    }

    override fun run() {
        when (taskId) {
            0 -> {
                // A failed call hands null to the consumer.
                var result: Any? = null
                // Only Exception is caught. An Error propagates and nothing is posted.
                try {
                    result = (first as Callable<*>).call()
                } catch (e: Exception) {
                }
                val consumer = second as Consumer<*>
                (third as Handler).post(MultiTaskRunnable(consumer, 1, result))
            }
            2 -> {
                (first as GameListAdapter).notifyDataSetChanged()
                // The ref may hold no dialog yet, so dismiss is skipped then.
                val element = (second as Ref.ObjectRef<*>).element as MaterialDialog?
                element?.dismiss()
                val dialog = SafeDialog(third as Context)
                dialog.title(R.string.game_library_missing_title)
                dialog.message(R.string.game_library_missing_message)
                dialog.positiveButton(
                    R.string.game_library_missing_positive,
                    click = DismissDialogAction(dialog, 1)
                )
                dialog.show()
            }
            // The pin is RuntimeTask's, here with the app's icon.
            3 -> {
                val context = first as Context
                val icon = Ref.ObjectRef<IconCompat>()
                icon.element = IconCompat.createWithResource(context, R.drawable.icon)
                RuntimeTask(context, second as Game, icon, third as Intent, 1).run()
            }
        }
    }
}
