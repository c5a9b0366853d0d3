/*
 * Runs one of several posted jobs chosen by mode, with target, payload and extra cast to the types
 * that mode expects. Mode 0 starts an emoji metadata load on a given executor, mode 1 ends a view
 * transition, mode 2 reports a finished work item to listeners, and mode 3 passes a token on.
 * Modes 4 and 5 show dialogs, and every other mode opens an APK install screen. If the arguments
 * do not match the mode, the casts throw ClassCastException.
 */
package util

import android.content.Context
import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import cyou.joiplay.alrira.utilities.ContextCallbackAction
import cyou.joiplay.alrira.utilities.DialogCallbackAction
import cyou.joiplay.alrira.utilities.IndexedCallbackAction
import cyou.joiplay.alrira.utilities.InstallHelper
import dialogs.SafeDialog
import emojiconfig.DefaultConfigFactory
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import kotlin.jvm.internal.Ref
import loading.LoadCallback
import provider.FileUris
import worklaunch.WorkLauncher

class BackgroundTask(
    val mode: Int,
    val target: Any?,
    val payload: Any?,
    val extra: Any?
) : Runnable {

    /**
     * needsReschedule stays true when the wait on the future is interrupted or the future failed,
     * so listeners are then told to reschedule.
     */
    private fun onWorkExecuted() {
        val processor = target as androidx.work.impl.f
        val future = payload as androidx.concurrent.futures.k_2
        val wrapper = extra as androidx.work.impl.A_2
        var needsReschedule = true
        try {
            needsReschedule = future.h.get() as Boolean
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        }
        synchronized(processor.k) {
            val id = kotlin.reflect.v_2.k(wrapper.a)
            val workSpecId = id.a
            // This is an identity check: b runs only when d still returns this exact wrapper
            // instance.
            if (processor.d(workSpecId) === wrapper) {
                processor.b(workSpecId)
            }
            androidx.work.t_2.e()
                .a(
                    androidx.work.impl.f.l,
                    androidx.work.impl.f::class.java.simpleName + " " + workSpecId + " executed; reschedule = " + needsReschedule
                )
            val listeners = processor.j
            val size = listeners.size
            var index = 0
            // Every listener gets the same id and flag in list order, all while processor.k is
            // held.
            while (index < size) {
                val listener = listeners[index]
                index++
                (listener as androidx.work.impl.b_2).d(id, needsReschedule)
            }
        }
    }

    override fun run() {
        when (mode) {
            0 -> {
                val loader = target as BackgroundEmojiLoader
                val callback = payload as LoadCallback
                val executor = extra as ThreadPoolExecutor
                try {
                    // A null config becomes an exception so it reaches the same catch as other
                    // failures: the callback gets onFailed and the executor is shut down.
                    val config = DefaultConfigFactory.create(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    // The font loader runs its work on this executor
                    val fontLoader = config.metadataLoader as FontMetadataLoader
                    // The executor is set under the loader's lock before load is called.
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = executor
                    }
                    (config.metadataLoader as MetadataLoader).load(ExecutorBoundCallback(callback, executor))
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }
            1 -> {
                val operation = target as androidx.fragment.app.m_2
                val view = payload as View
                val animationInfo = extra as androidx.fragment.app.h_2
                operation.a.endViewTransition(view)
                animationInfo.a()
            }
            2 -> onWorkExecuted()
            3 -> {
                val launcher = target as WorkLauncher
                val token = payload as androidx.work.impl.l_2
                val extras = extra as androidx.work.z_2
                (launcher.processor as androidx.work.impl.f).i(token, extras)
            }
            4 -> {
                val dialogRef = target as Ref.ObjectRef<*>
                val context = payload as Context
                val resultFlag = extra as Ref.BooleanRef
                // Any dialog stored earlier is dismissed first, and the new one is stored before
                // show, so the ref holds only the latest dialog.
                val previous = dialogRef.element as MaterialDialog?
                previous?.dismiss()
                val dialog = SafeDialog(context)
                dialog.message(if (resultFlag.element) 2131886140 else 2131886141)
                dialog.positiveButton(2131886608, click = DialogCallbackAction(dialog, 2))
                @Suppress("UNCHECKED_CAST")
                (dialogRef as Ref.ObjectRef<Any?>).element = dialog
                dialog.show()
            }
            5 -> {
                val context = target as Context
                val messageRef = payload as Ref.ObjectRef<*>
                val actionRef = extra as Ref.ObjectRef<*>
                SafeDialog(context)
                    .message(text = messageRef.element as CharSequence?)
                    .positiveButton(2131886435, click = ContextCallbackAction(actionRef, context, 0))
                    .negativeButton(2131886181, click = IndexedCallbackAction(4))
                    .show()
            }
            else -> {
                val installer = target as InstallHelper
                val path = payload as String
                val dialog = extra as MaterialDialog
                val context = installer.context
                try {
                    // The URI comes from the provider whose authority is the package name plus
                    // .provider; the read grant lets the receiving app open it, and NEW_TASK
                    // allows starting from a non-Activity context.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(
                        FileUris.getUriForFile(context, context.applicationContext.packageName + ".provider", File(path)),
                        "application/vnd.android.package-archive"
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The dialog is dismissed whether or not the install screen could be started.
                dialog.dismiss()
            }
        }
    }
}
