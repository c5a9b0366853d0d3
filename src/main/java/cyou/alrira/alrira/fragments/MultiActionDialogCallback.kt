/*
 * Bundles small dialog callbacks behind one actionId: some close the dialog passed in, some decide
 * whether a file should be listed, and the rest log a throwable when one is given. File cases
 * return a Boolean and the others Unit.
 */
package cyou.alrira.alrira.fragments

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import java.util.Locale

class MultiActionDialogCallback(private val actionId: Int) : Function1<Any?, Any> {
    override fun invoke(p1: Any?): Any {
        return when (actionId) {
            // Actions 0, 1 and 9 cancel the dialog, while 2, 4 and 5 dismiss it; 7 does nothing.
            0 -> {
                (p1 as MaterialDialog).cancel()
            }

            1 -> {
                (p1 as MaterialDialog).cancel()
            }

            9 -> {
                (p1 as MaterialDialog).cancel()
            }

            4 -> {
                (p1 as MaterialDialog).dismiss()
            }

            2 -> {
                (p1 as MaterialDialog).dismiss()
            }

            7 -> {
                Unit
            }

            5 -> {
                (p1 as MaterialDialog).dismiss()
            }

            // Every file filter lets directories through whatever their name; action 3 keeps exe,
            // html, sh, py and swf files.
            3 -> {
                (p1 as File).let { file ->
                    file.isDirectory || file.extension.lowercase() == "exe" ||
                            file.extension.lowercase() == "html" || file.extension.lowercase() == "sh" || file.extension.lowercase() == "py" || file.extension.lowercase() == "swf"
                }
            }

            6 -> {
                (p1 as File).let { file ->
                    file.isDirectory || file.extension.lowercase() == "png" ||
                            file.extension.lowercase() == "jpg" ||
                            file.extension.lowercase() == "ico" ||
                            file.extension.lowercase() == "webp"
                }
            }

            // Unlike the other filters this compares without lowercasing, so game.rga passes but
            // game.RGA does not.
            8 -> {
                (p1 as File).let { file ->
                    file.isDirectory || file.extension == "rga"
                }
            }

            // Lowercasing uses the device locale here, unlike the plain lowercase calls above.
            10 -> {
                (p1 as File).let { file ->
                    file.isDirectory || file.extension.lowercase(Locale.getDefault()) == "jpg"
                }
            }

            12 -> {
                (p1 as File).let { file ->
                    file.isDirectory || file.extension.lowercase(Locale.getDefault()) == "ttf"
                }
            }

            // A null throwable logs nothing.
            11 -> {
                (p1 as Throwable?)?.let { Log.d("AlriRa", Log.getStackTraceString(it)) }
                Unit
            }

            else -> {
                (p1 as Throwable?)?.let { Log.d("AlriRa", Log.getStackTraceString(it)) }
                Unit
            }
        }
    }
}
