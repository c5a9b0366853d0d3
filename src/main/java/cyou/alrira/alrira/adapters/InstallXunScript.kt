package cyou.alrira.alrira.adapters

import android.content.Intent
import android.os.Bundle
import android.view.View
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File
import java.io.FileOutputStream

suspend fun installXunScript(view: View, item: Game) {
  val extras = Bundle()
  // Copies the bundled script into the game's game folder before launching, overwriting any
  // existing xun.rpy.
  val input = view.context.assets.open("renpy/xun.rpy")
  input.use {
    val output = FileOutputStream(File(item.folder + "/game/xun.rpy"))
    output.use { input.copyTo(output, 8192) }
  }

  LauncherUtils.launchGame(view.context, item, extras, Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
}
