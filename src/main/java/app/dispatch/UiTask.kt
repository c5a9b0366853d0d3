/*
 * Runs one of several UI, animation, database and task-queue jobs from a single Runnable, picking
 * the job by taskType and casting target to the type that job needs. A mismatched target throws
 * ClassCastException when run. Codes 0 to 15 name fixed jobs, and any other code drains a
 * TaskExecutor queue. The edge-scroll job reposts itself every animation frame until it stops. The
 * invalidation job reads flagged tables under a read lock and a transaction, then notifies
 * observers outside both.
 */
package app.dispatch

import actionbar.PanelMenuDelegate
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.room.n_2
import androidx.room.o_2
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import cyou.alrira.alrira.activities.PluginEditorActivity
import cyou.alrira.alrira.html.GameUrlTask
import cyou.alrira.alrira.services.ClearCacheService
import cyou.alrira.alrira.services.UpdateService
import drag.DragHelper
import drawable.DrawerArrowDrawable
import java.util.logging.Level
import kotlin.reflect.v_2
import menu.MenuBuilder
import sheet.SettlingTracker
import util.TextQueryMatcher
import tasks.QueuedTask
import tasks.TaskExecutor
import widget.OverscrollView

// Shared Runnable whose work is chosen by taskType; target is the object the task acts on.
class UiTask(val target: Any, val taskType: Int) : Runnable {

    override fun run() {
        when (taskType) {
            0 -> edgeScrollHandler()
            1 -> (target as DragHelper).setDragState(0)
            2 -> {
                val tracker = target as SettlingTracker
                // Clearing posted first allows a new settle runnable to be posted while this one
                // runs. If the drag helper still has settling to do the tracker continues;
                // otherwise a behavior state of 2 is moved to the target state.
                tracker.posted = false
                val behavior = tracker.behavior as BottomSheetBehavior<*>
                val dragHelper = behavior.M
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.continueSettlingToState(tracker.targetState)
                } else if (behavior.L_3 == 2) {
                    behavior.D(tracker.targetState)
                }
            }
            3 -> notifyInvalidatedTables()
            4 -> {
                val viewPager = target as ViewPager
                viewPager.setScrollState(0)
                viewPager.populate()
            }
            5 -> {
                val activity = target as PluginEditorActivity
                with(activity) {
                    showMessage(this, 2131886317)
                }
            }
            6 -> (target as GameUrlTask).invoke()
            7 -> (target as ClearCacheService).stopForeground(true)
            8 -> (target as UpdateService).stopForeground(true)
            9 -> (target as RelativeLayout).visibility = 8
            10 -> {
                val delegate = target as PanelMenuDelegate
                val callback = delegate.windowCallback
                val menu = delegate.obtainMenu()
                val menuBuilder = menu as? MenuBuilder
                // Item-change dispatch is paused while the menu is rebuilt and resumed in finally
                // even if a callback throws. If either callback returns false the menu is cleared
                // again, so no half-built items remain.
                menuBuilder?.stopDispatchingItemsChanged()
                try {
                    menu.clear()
                    if (!callback.onCreatePanelMenu(0, menu) ||
                        !callback.onPreparePanel(0, null, menu)
                    ) {
                        menu.clear()
                    }
                } finally {
                    menuBuilder?.startDispatchingItemsChanged()
                }
            }
            11 -> {
                val arrowDrawable = target as DrawerArrowDrawable
                arrowDrawable.animate(true)
                arrowDrawable.invalidateSelf()
            }
            12 -> {
                val overscrollView = target as OverscrollView
                overscrollView.hoverResolver = null
                overscrollView.drawableStateChanged()
            }
            13 -> {
                val searchView = target as SearchView.SearchAutoComplete
                // The keyboard is shown only while the flag l is set, and l is then cleared, so
                // later runs do nothing until something sets it again.
                if (searchView.l) {
                    val inputManager = searchView.context.getSystemService("input_method") as InputMethodManager
                    inputManager.showSoftInput(searchView, 0)
                    searchView.l = false
                }
            }
            14 -> (target as Toolbar).v()
            15 -> {
                val editText = (target as TextInputLayout).i.m
                editText.performClick()
                editText.jumpDrawablesToCurrentState()
            }
            else -> runTaskQueue()
        }
    }

    /**
     * Takes tasks from the executor until awaitTaskToRun returns null and runs each with the
     * thread renamed to the task's name. runCount, afterRun and fetching the next task all happen
     * under the executor's lock, while the task itself runs outside it. If a task throws, afterRun
     * gets -1 and false before the throwable propagates, and the original thread name is restored
     * in every case.
     */
    private fun runTaskQueue() {
        var currentTask: QueuedTask?
        val executor = target as TaskExecutor
        synchronized(executor) {
            executor.runCount++
            currentTask = executor.awaitTaskToRun()
        }
        var task = currentTask ?: return

        val thread = Thread.currentThread()
        val originalName = thread.name
        try {
            while (true) {
                thread.name = task.name
                val logger = executor.logger
                val taskQueue = task.queue!!
                val isLoggable = logger.isLoggable(Level.FINE)
                // Timing is taken only when FINE logging is enabled; otherwise startTime stays -1
                // and is never read.
                val startTime = if (isLoggable) System.nanoTime() else -1L

                if (isLoggable) {
                    v_2.a(logger, task, taskQueue, "starting")
                }
                val delayNanos = try {
                    // The value runOnce returns is handed to afterRun as the delay for this task.
                    task.runOnce()
                } catch (e: Throwable) {
                    if (isLoggable) {
                        v_2.a(logger, task, taskQueue, "failed a run in " + v_2.j(System.nanoTime() - startTime))
                    }
                    // The throwable is logged and rethrown so the outer catch can record the
                    // failed run through afterRun.
                    throw e
                }

                if (isLoggable) {
                    val message = "finished run in " + v_2.j(System.nanoTime() - startTime)
                    v_2.a(logger, task, taskQueue, message)
                }

                synchronized(executor) {
                    TaskExecutor.afterRun(executor, task, delayNanos, true)
                    currentTask = executor.awaitTaskToRun()
                }
                task = currentTask ?: return
            }
        } catch (e: Throwable) {
            synchronized(executor) {
                TaskExecutor.afterRun(executor, task, -1L, false)
            }
            throw e
        } finally {
            thread.name = originalName
        }
    }

    // Collects the ids of tables flagged as invalidated.
    fun readInvalidatedTableIds(): Set<Int> {
        // The bare cast smart-casts target to o_2 for the rest of the method, throwing
        // ClassCastException otherwise.
        target as o_2
        val invalidatedTableIds = mutableSetOf<Int>()
        val cursor = target
            .a.k(TextQueryMatcher("SELECT * FROM room_table_modification_log WHERE invalidated = 1;"))
        // use closes the cursor even if reading throws; column 0 of each row is taken as the table
        // id.
        cursor.use {
            while (it.moveToNext()) {
                val tableId = it.getInt(0)
                invalidatedTableIds.add(tableId)
            }
        }
        // Statement h runs only when at least one id was found. checkNotNull throws
        // IllegalStateException if h is null.
        if (invalidatedTableIds.isNotEmpty()) {
            checkNotNull(target.h)
            requireNotNull(target.h).executeUpdateDelete()
        }
        return invalidatedTableIds
    }

    /**
     * Runs one animation frame of edge auto-scroll. It stops once the ramp-down has passed or
     * shouldAnimate is false; otherwise it scrolls the list and reposts itself.
     */
    private fun edgeScrollHandler() {
        target as EdgeScroller

        val view = target.targetView
        val state = target.scroller
        if (target.animating) {
            if (target.needsReset) {
                target.needsReset = false
                // After a reset the state restarts from the current time, and a stopTime of -1
                // keeps the stop check below false.
                state.deltaTime = AnimationUtils.currentAnimationTimeMillis()
                state.stopTime = -1L
                state.startTime = state.deltaTime
                state.stopValue = 0.5f
            }
            // && binds tighter than ||, so stopping needs a positive stopTime already past by
            // rampDownDuration, or shouldAnimate returning false. For example, stopTime 1000 and
            // rampDownDuration 500 keep scrolling until time 1500.
            if (state.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > state.stopTime + state.rampDownDuration
                || !target.shouldAnimate()
            ) {
                target.animating = false
                return
            }
            if (target.needsCancel) {
                // A cancel event is sent once so the view ends its current touch handling before
                // the list scrolls.
                target.needsCancel = false
                val now = SystemClock.uptimeMillis()
                val e = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                view.onTouchEvent(e)
                e.recycle()
            }

            if (state.deltaTime == 0L) {
                throw RuntimeException("Cannot compute scroll delta before calling start()")
            }
            val currentTime = AnimationUtils.currentAnimationTimeMillis()
            val easedProgress = state.valueAt(currentTime)
            val delta = currentTime - state.deltaTime
            state.deltaTime = currentTime
            // The factor 4p-4p² is 0 at p=0, 1 at p=0.5 and 0 again at p=1. For example, p=0.25
            // gives 0.75, so a 16 ms frame with targetVelocity 2 scrolls 16*0.75*2 = 24 pixels,
            // truncated by toInt.
            val dx = (delta * (easedProgress * 4.0f + -4.0f * easedProgress * easedProgress) * state.targetVelocity).toInt()
            target.listView.scrollListBy(dx)
            // Reposting on the next animation frame keeps the loop going; it ends only through the
            // early return above or when animating is false.
            ViewCompat.postOnAnimation(view, this)
        }
    }

    private fun notifyInvalidatedTables() {
        // The read lock covers every check and the transaction, and it is released in finally,
        // including on the early returns.
        val connectionLock = (target as o_2).a.i.readLock()
        connectionLock.lock()
        var tableIds = emptySet<Int>()
        try {
            if (!target.b()) {
                return
            }
            // Flag f_2 is consumed atomically, so only a caller that finds it true continues, and
            // a concurrent run sees false and returns.
            if (!target.f_2.compareAndSet(true, false)) {
                return
            }
            // Returning here, with the writable database already in a transaction, happens after
            // the flag has been cleared, so nothing is read this run.
            if (target.a.g().getWritableDatabase().inTransaction()) {
                return
            }
            val db = target.a.g().getWritableDatabase()
            // The read and statement h share one non-exclusive transaction. If reading throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the transaction back.
            db.beginTransactionNonExclusive()
            try {
                // Next check for changes, scoped by transaction.
                tableIds = readInvalidatedTableIds()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (exception: IllegalStateException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", exception)
        } catch (e: SQLiteException) {
            Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
        } finally {
            connectionLock.unlock()
        }
        // Observers are notified after the lock is released, while holding j's monitor so code
        // that synchronizes on j cannot change it mid-loop. Each observer receives the same id
        // set.
        if (tableIds.isNotEmpty()) {
            synchronized(target.j) {
                val iterator = target.j.iterator()
                while (true) {
                    if (!iterator.hasNext()) {
                        break
                    }
                    val observer = (iterator.next() as Map.Entry<*, *>).value as n_2
                    observer.a(tableIds)
                }
            }
        }
    }
}
