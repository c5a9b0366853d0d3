/*
 * Exports a game to an archive once a folder is chosen in a dialog. It writes a game.cfg built
 * from the game's fields into the game folder, copies the icon there as icon.png, packs the folder
 * into "<id>.rga" in the chosen folder, then reads the archive back to check it. A non-cancelable
 * progress dialog is shown during the work, and its bar is passed to the packing step. That dialog
 * is dismissed before a success or failure message appears. Any exception in the coroutine goes to
 * the handler, which dismisses the progress dialog and shows the failure message.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.RGA
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dialogs.SafeDialog
import net.lingala.zip4j.ZipFile

internal class ExportFileCallback
(
  private val context: Context,
  private val parentDialog: MaterialDialog,
  private val item: Game
) : Function2<MaterialDialog, File, Unit> {
  override fun invoke(currentDialog: MaterialDialog, selectedFolder: File) {
    // Declared outside the coroutine so the exception handler can dismiss whatever progress dialog
    // exists; it stays null if the failure happens before it is assigned.
    var progressDialog: SafeDialog? = null
    CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, _ ->
      progressDialog?.dismiss()
      val builder = SafeDialog(context)
      builder.title(R.string.export)
      builder.message(R.string.export_failed)
      builder.positiveButton(R.string.ok, click = { dialog ->
        dialog.dismiss()
      })
      builder.show()
    }) {
      // The progress dialog uses the parent dialog's context, while the result messages use the
      // callback's own context.
      val builder = SafeDialog(parentDialog.context)
      progressDialog = builder
      builder.cancelable(false)
      builder.customView(R.layout.dialog_progress)
      val progressBar = builder.getCustomView().findViewById<LinearProgressIndicator>(R.id.indeterminate_progress)
      val progressText = builder.getCustomView().findViewById<AppCompatTextView>(R.id.progress_text)
      progressText.text = context.getText(R.string.exporting_game)
      builder.show()
      // The config is key=value lines, with no newline after the last one; for example, title
      // "Foo" and id "foo" start it as "title=Foo\nid=foo\n". The icon key always names icon.png,
      // matching the copy made below.
      val title = "title=" + item.title + "\n";
      val id = "id=" + item.id + "\n";
      val execFile = "execFile=" + item.execFile + "\n";
      val icon = "icon=icon.png\n";
      val version = "version=" + item.version + "\n";
      val type = "type=" + item.type
      val inputStream = ByteArrayInputStream((title + id + execFile + icon + version + type).toByteArray())
      FileUtils.writeIsToFileAsync(inputStream, File("${item.folder}${File.separator}game.cfg"))
      val separator = File.separator
      // An icon path that does not exist is taken as relative to the game folder; a game without
      // an icon has no file to copy.
      val iconFile = if (!File(item.icon ?: "").exists()) {
        File(item.folder + File.separator + (item.icon ?: ""))
      } else {
        File(item.icon ?: "")
      }

      /* Copy the icon into the game folder as icon.png */
      if (!iconFile.absolutePath.contentEquals("${item.folder}${separator}icon.png") and iconFile.isFile) {
        iconFile.copyTo(File("${item.folder}${separator}icon.png"), true, 2048)
      }
      /* Compress */
      val dstFile = ZipFile(selectedFolder.absolutePath + separator + item.id + ".rga")
      val isCompressSuccess = RGA.rgaAsync(dstFile, File(item.folder), progressBar)
      /* Self verify */

      var isCompressSucceed = isCompressSuccess
      if (isCompressSuccess) {
        val gameInfo = RGA.getGameAsync(dstFile)
        if (gameInfo == null) {
          isCompressSucceed = false
        }
      }
      // Dismissed here on the normal path; if an exception is thrown, the handler dismisses it
      // instead.
      builder.dismiss()
      if (isCompressSucceed) {
        val exportMessage = SafeDialog(context)
        exportMessage.title(R.string.export)
        exportMessage.message(R.string.exported)
        exportMessage.positiveButton(R.string.ok, click = { dialog ->
          dialog.dismiss()
        })
        exportMessage.show()
      } else {
        val exportFailedMessage = SafeDialog(context)
        exportFailedMessage.title(R.string.export)
        exportFailedMessage.message(R.string.export_failed)
        exportFailedMessage.positiveButton(R.string.ok, click = { dialog ->
          dialog.dismiss()
        })
        exportFailedMessage.show()
      }
    }
  }
}
