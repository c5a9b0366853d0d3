package cyou.alrira.alrira.html

import android.webkit.ValueCallback
import com.afollestad.materialdialogs.MaterialDialog
import functions.ResultBiFunction
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * A `(dialog, input)` callback that hands a picked [File] to the wrapped
 * [ValueCallback], or stores typed text in the wrapped holder.
 */
class HtmlDialogCallback(@JvmField val target: Any, @JvmField val kind: Int) : ResultBiFunction {

    override fun invoke(subject: Any?, arg: Any?): Any? = when (kind) {
        0 -> `HTMLActivity$onCreate$10`.onFileSelected(target as ValueCallback<*>, subject as MaterialDialog, arg as File)
        else -> {
            val holder = target as Ref.ObjectRef<String>
            subject as MaterialDialog
            holder.element = (arg as CharSequence).toString()
            Unit
        }
    }
}
