/*
 * Suspend action that creates a launcher shortcut for one game from its view's context; the scope
 * argument is unused.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import kotlinx.coroutines.CoroutineScope

internal class CreateShortcutAction(
  private val view: View,
  private val item: Game
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val ctx = view.context

    LauncherUtils.createShortcut(ctx, item)
  }
}
