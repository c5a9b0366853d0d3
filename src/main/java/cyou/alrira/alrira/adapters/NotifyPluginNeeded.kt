/*
 * Shows the launcher's plugin message for the game's type, using the view's context.
 */
package cyou.alrira.alrira.adapters

import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils

fun notifyPluginNeeded(view: View, item: Game) {
    LauncherUtils.showPluginMessage(view.context, item.type)
}
