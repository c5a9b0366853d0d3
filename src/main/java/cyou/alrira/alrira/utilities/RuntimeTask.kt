package cyou.alrira.alrira.utilities

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.core.graphics.drawable.IconCompat
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.commons.models.Game
import java.io.Serializable
import kotlin.jvm.internal.Ref
import shortcut.ShortcutBuilder

/**
 * The meaning of the parameters depends on taskType. 0 expects a MaterialTextView, a function and
 * two Strings. Any other value expects a Context, a Game, an ObjectRef holding an IconCompat and
 * an Intent. Mismatched types throw ClassCastException.
 */
class RuntimeTask(
    val param1: Any?,
    val param2: Any?,
    val param3: Serializable?,
    val param4: Any?,
    private val taskType: Int
) : Runnable {
    override fun run() {
        when (taskType) {
            0 -> RuntimeManager.setInfoText(
                param1 as MaterialTextView,
                param2 as Function1<*, *>,
                param3 as String,
                param4 as String
            )
            else -> {
                val context = param1 as Context
                val game = param2 as Game
                val icon = param3 as Ref.ObjectRef<IconCompat>
                val intent = param4 as Intent

                // Every failure here, including the validation throws below, is swallowed, so this
                // task never crashes its caller.
                try {
                    if (jakarta.xml.bind.b_2.p(context)) {
                        val id = game.id
                        val shortcut = ShortcutBuilder()
                        shortcut.context = context
                        shortcut.id = id
                        shortcut.label = game.title
                        shortcut.longLabel = game.title
                        shortcut.icon = icon.element
                        shortcut.intents = arrayOf(intent)
                        // A blank title or an empty intent array aborts the shortcut before it is
                        // handed on.
                        if (TextUtils.isEmpty(shortcut.label as String?)) {
                            throw IllegalArgumentException("Shortcut must have a non-empty label")
                        }
                        val intents = shortcut.intents as Array<Intent>?
                        if (intents == null || intents.isEmpty()) {
                            throw IllegalArgumentException("Shortcut must have an intent")
                        }

                        jakarta.xml.bind.b_2.s(context, shortcut)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
