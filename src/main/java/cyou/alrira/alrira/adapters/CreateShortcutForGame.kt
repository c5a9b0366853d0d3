/*
 * Creates a launcher shortcut for a game through LauncherUtils, using the view's context.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils

private fun createShortcutForGame(view: View, item: Game) {
    LauncherUtils.createShortcut(view.context, item)
}
