package app.tasks

import android.app.Application
import android.graphics.Typeface
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.y_2
import androidx.work.impl.constraints.l_2
import androidx.work.impl.model.p_2
import androidx.work.t_2
import cyou.alrira.alrira.R
import cyou.alrira.alrira.installer.InstallerActivity
import cyou.alrira.alrira.installer.JGP.InvalidJGPException
import cyou.alrira.alrira.installer.JGP.ManifestException
import delayed.DelayedScheduleTracker
import executors.CoroutineTaskExecutor
import fonts.FontCallbackHolder
import greedy.ConstraintScheduler
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.v_2
import kotlinx.coroutines.T_2
import kotlinx.coroutines.h_2
import kotlinx.coroutines.internal.b_2
import kotlinx.coroutines.internal.g_2
import kotlinx.coroutines.z_2
import recreation.RecreationLifecycleCallbacks
import recreation.StopActivityMethods
import typefaces.TypefaceCallback

/**
 * Runs one of several jobs picked by taskId. payload and target are untyped, so each branch casts
 * them to what it expects, and a mismatched pair fails with a cast error only when run.
 */
class MultiTaskRunnable : Runnable {

    val taskId: Int
    var payload: Any?
    val target: Any?

    constructor(payload: Any?, taskId: Int, target: Any?) {
        this.taskId = taskId
        this.payload = payload
        this.target = target
    }

    constructor(target: Any?, payload: Any?, taskId: Int, unused: Boolean) {
        this.taskId = taskId
        this.target = target
        this.payload = payload
    }

    /**
     * Always builds task 2. index is not stored.
     */
    constructor(
        recyclerView: y_2,
        message: androidx.recyclerview.widget.v_2,
        index: Int
    ) {
        taskId = 2
        target = recyclerView
        payload = message
    }

    override fun run() {
        when (taskId) {
            0 -> {
                val holder = payload as FontCallbackHolder
                val typeface = target as Typeface
                val callback = holder.callback as TypefaceCallback?
                callback?.onFontRetrieved(typeface)
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                (payload as ResultConsumer<Any?>).accept(target)
            }
            2 -> {
                val holder = payload as androidx.recyclerview.widget.v_2
                val itemView = holder.e
                val animator = target as y_2
                val recyclerView = animator.q
                // The check repeats only while the RecyclerView is attached, holder.k is false and
                // the item still has an adapter position (-1 means none).
                if (recyclerView != null &&
                    recyclerView.isAttachedToWindow &&
                    !holder.k &&
                    itemView.absoluteAdapterPosition != -1
                ) {
                    val itemAnimator = recyclerView.itemAnimator
                    // Try again later while the item animator or any recover animation is still running.
                    val shouldPost = (itemAnimator != null && itemAnimator.isRunning) ||
                        animator.p.any { !(it as androidx.recyclerview.widget.v_2).l }
                    if (shouldPost) {
                        // Posting this same instance re-runs the whole check later. Reposting
                        // stops once nothing is running or a guard above fails.
                        recyclerView.post(this)
                    }
                }
            }
            // The finally makes state.d() run under state.k even when the target runnable throws.
            3 -> try {
                (target as Runnable).run()
            } finally {
                val state = payload as androidx.room.z_2
                synchronized(state.k) {
                    state.d()
                }
            }
            4 -> {
                val installerActivity = payload as InstallerActivity
                val exception = target as Throwable
                installerActivity.messageTextView.text = when (exception) {
                    is ManifestException -> installerActivity.resources.getString(
                        R.string.gamepack_invalid_manifest
                    )
                    is InvalidJGPException -> installerActivity.resources.getString(
                        R.string.gamepack_invalid_jgp
                    )
                    else -> installerActivity.resources.getString(R.string.gamepack_generic_error)
                }
                installerActivity.cancelButton.visibility = View.VISIBLE
            }
            5 -> {
                t_2.e().a(DelayedScheduleTracker.TAG, "Scheduling work ${(payload as p_2).a}")
                val request = target as DelayedScheduleTracker
                request.scheduler.schedule(payload as p_2)
            }
            6 -> (target as h_2).B(payload as T_2)
            7 -> runMessageQueue()
            8 -> updateAndScheduleWork()
            9 -> (payload as RecreationLifecycleCallbacks).token = target
            10 -> (payload as Application).unregisterActivityLifecycleCallbacks(target as RecreationLifecycleCallbacks)
            else -> {
                try {
                    // Prefer the reflected stop method that takes a reason, else the older one.
                    val stopWithReason = StopActivityMethods.performStopWithReason
                    if (stopWithReason != null) {
                        stopWithReason.invoke(payload, target, false, "AppCompat recreation")
                    } else {
                        StopActivityMethods.performStop.invoke(payload, target, false)
                    }
                } catch (e: RuntimeException) {
                    // Only a plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown. RuntimeException subclasses are dropped without logging.
                    if (e::class.java == RuntimeException::class.java &&
                        e.message?.startsWith("Unable to stop") == true
                    ) {
                        throw e
                    }
                } catch (e: Throwable) {
                    // Every other Throwable, including reflective call failures, is logged and not
                    // rethrown.
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", e)
                }
            }
        }
    }

    /**
     * Runs payload, then keeps pulling the next runnable from target until u0 gives null. An
     * exception from one task is passed to z_2.o and does not stop the loop.
     */
    private fun runMessageQueue() {
        try {
            var taskCount = 0
            do {
                run {
                    try {
                        (payload as Runnable).run()
                    } catch (throwable: Throwable) {
                        z_2.o(throwable, EmptyCoroutineContext)
                    }

                    // Because run is inline, this return leaves runMessageQueue, not just the run
                    // block.
                    payload = (target as g_2).u0() ?: return
                    // After 16 tasks, hand this worker back to the dispatcher if it asks for that.
                    if (++taskCount >= 16 && b_2.k((target as g_2).j, target as g_2)) {
                        b_2.j((target as g_2).j, (target as g_2), this)
                        return
                    }
                }
            } while (true)
        } catch (throwable: Throwable) {
            // Anything escaping the loop decrements g_2.n under target.m before being rethrown.
            val target = target as g_2
            synchronized(target.m) {
                g_2.n.decrementAndGet(target)
            }
            throw throwable
        }
    }

    private fun updateAndScheduleWork() {
        val processor = target as ConstraintScheduler
        val id = payload as String
        val workSpec = processor.workManager.workSpecDao.getWorkSpec(id)
        // Returns without touching the maps when the id has no spec or c() is false.
        if (workSpec == null || !workSpec.c()) {
            return
        }
        // Both maps are filled under one lock with the same key, so they change together.
        synchronized(processor.lock) {
            processor.workSpecsById[v_2.k(workSpec)] = workSpec
            val future = l_2.a(
                processor.constraintsTracker,
                workSpec,
                (processor.taskExecutor as CoroutineTaskExecutor).dispatcher,
                processor
            )
            processor.jobsById[v_2.k(workSpec)] = future
        }
    }
}
