package app.tasks

import alerts.AlertViewController
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.View
import androidx.core.graphics.drawable.IconCompat
import androidx.core.view.g0_2
import androidx.core.view.k0_2
import androidx.work.impl.background.systemalarm.ConstraintProxy
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver
import androidx.work.impl.model.e_2
import androidx.work.impl.utils.j_2
import androidx.work.t_2
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.DismissDialogAction
import cyou.alrira.alrira.adapters.GameListAdapter
import dialogs.SafeDialog
import kotlin.jvm.internal.Ref
import shortcuts.ShortcutDetails

/**
 * Holds three untyped slots whose meaning depends on taskId. The chosen branch casts each slot.
 */
class DeferredActionRunnable : Runnable {

    val taskId: Int
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null

    /**
     * Leaves every slot null, so they must be set before run or the task-0 casts fail.
     */
    constructor() {
        this.taskId = 0
    }

    constructor(taskId: Int, first: Any?, second: Any?, third: Any?) {
        this.taskId = taskId
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Stores the slots in the order that branch 4 reads them.
     */
    constructor(controller: AlertViewController, firstView: View, secondView: View) {
        this.taskId = 4
        this.third = controller
        this.first = firstView
        this.second = secondView
    }

    /**
     * The k0_2 argument is not kept.
     */
    constructor(view: View, unused: k0_2, callback: e_2, animator: ValueAnimator) {
        this.taskId = 1
        this.first = view
        this.second = callback
        this.third = animator
    }

    override fun run() {
        when (taskId) {
            0 -> {
                // A failed call hands null to the consumer.
                var result: Any? = null
                // Only Exception is caught. An Error propagates and nothing is posted.
                try {
                    result = (first as ResultCallable<*>).call()
                } catch (e: Exception) {
                }
                val consumer = second as ResultConsumer<*>
                (third as Handler).post(MultiTaskRunnable(consumer, 1, result))
            }
            1 -> {
                g0_2.h(first as View, second as e_2)
                (third as ValueAnimator).start()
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
            3 -> {
                val game = second as Game
                val context = first as Context

                // Any Exception, including the label and intent checks below, is swallowed, so a
                // failure just means no shortcut is added.
                try {
                    if (jakarta.xml.bind.b_2.p(context)) {
                        val shortcut = ShortcutDetails()
                        shortcut.context = context
                        shortcut.id = game.id
                        shortcut.shortLabel = game.title
                        // Both labels use the game title, so an empty title fails the label check.
                        shortcut.longLabel = game.title
                        shortcut.icon = IconCompat.b(context)
                        shortcut.intents = arrayOf(third as Intent)
                        if (TextUtils.isEmpty(shortcut.shortLabel as String?)) {
                            throw IllegalArgumentException("Shortcut must have a non-empty label")
                        }
                        val intents = shortcut.intents as Array<Intent>?
                        if (intents == null || intents.isEmpty()) {
                            throw IllegalArgumentException("Shortcut must have an intent")
                        }
                        jakarta.xml.bind.b_2.s(context, shortcut)
                    }
                } catch (exception: Exception) {
                }
            }
            4 -> AlertViewController.updateIndicators(
                (third as AlertViewController).contentView,
                first as View,
                second as View
            )
            else -> {
                // Handles every taskId other than 0 to 4.
                val pendingResult = third as BroadcastReceiver.PendingResult
                val intent = first as Intent
                val context = second as Context

                try {
                    // A missing extra reads as false, so that proxy is switched with false.
                    val batteryNotLow = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false)
                    val batteryCharging = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false)
                    val storageNotLow = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false)
                    val networkState = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false)

                    val msg = buildString {
                        append("Updating proxies: ")
                        append("(BatteryNotLowProxy ($batteryNotLow), ")
                        append("BatteryChargingProxy ($batteryCharging), ")
                        append("StorageNotLowProxy ($storageNotLow), ")
                        append("NetworkStateProxy ($networkState), ")
                    }

                    t_2.e().a(ConstraintProxyUpdateReceiver.a, msg)

                    j_2.a(context, ConstraintProxy.BatteryNotLowProxy::class.java, batteryNotLow)
                    j_2.a(context, ConstraintProxy.BatteryChargingProxy::class.java, batteryCharging)
                    j_2.a(context, ConstraintProxy.StorageNotLowProxy::class.java, storageNotLow)
                    j_2.a(context, ConstraintProxy.NetworkStateProxy::class.java, networkState)
                } finally {
                    // Finishing in finally releases the broadcast's pending result even when a
                    // proxy update throws.
                    pendingResult.finish()
                }
            }
        }
    }
}
