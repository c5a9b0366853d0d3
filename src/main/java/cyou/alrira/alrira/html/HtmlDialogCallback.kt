package cyou.alrira.alrira.html

import android.net.Uri
import android.webkit.ValueCallback
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * A `(dialog, input)` callback that hands a picked [File] to the wrapped
 * [ValueCallback], or stores typed text in the wrapped holder.
 */
class HtmlDialogCallback(@JvmField val target: Any, @JvmField val kind: Int) : (Any?, Any?) -> Unit {

    override fun invoke(subject: Any?, arg: Any?) = when (kind) {
        0 -> (target as ValueCallback<Array<Uri>>).onReceiveValue(arrayOf(Uri.fromFile(arg as File)))
        else -> {
            val holder = target as Ref.ObjectRef<String>
            subject as MaterialDialog
            holder.element = (arg as CharSequence).toString()
            Unit
        }
    }
}
