/*
 * Runs one of two untyped jobs chosen by taskType, with the four params cast to the types that job
 * needs. Type 0 fills a text view with two strings turned from HTML. Any other value asks the
 * launcher to pin a shortcut for a game. The casts happen outside the try, so a wrong param type
 * throws out of run.
 */
package cyou.alrira.alrira.utilities

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.commons.models.Game
import java.io.Serializable
import kotlin.jvm.internal.Ref

class RuntimeTask(
    val param1: Any?,
    val param2: Any?,
    val param3: Serializable?,
    val param4: Any?,
    private val taskType: Int
) : Runnable {
    override fun run() {
        when (taskType) {
            // The runtime's info and licence, each turned from HTML by the function.
            0 -> {
                val view = param1 as MaterialTextView
                val htmlToString = param2 as (String) -> CharSequence
                // The first string replaces the view's text, and the second is appended after it.
                view.text = htmlToString(param3 as String)
                view.append(htmlToString(param4 as String))
            }
            else -> {
                val context = param1 as Context
                val game = param2 as Game
                // The icon is read from its holder when the task runs, so the caller may fill it
                // after building the task.
                val icon = param3 as Ref.ObjectRef<IconCompat>
                val intent = param4 as Intent

                try {
                    // On launchers without pin support nothing happens.
                    if (ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                        // A blank title aborts the shortcut before it is handed on.
                        if (TextUtils.isEmpty(game.title)) {
                            throw IllegalArgumentException("Shortcut must have a non-empty label")
                        }
                        // game.id becomes the shortcut id, and the title serves as both labels.
                        val shortcut = ShortcutInfoCompat.Builder(context, game.id)
                            .setShortLabel(game.title)
                            .setLongLabel(game.title)
                            .setIcon(icon.element)
                            .setIntents(arrayOf(intent))
                            .build()
                        // No callback is passed, so the caller never learns the outcome, and any
                        // exception, including the blank-title one, is swallowed below.
                        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
