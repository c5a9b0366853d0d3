/*
 * Handles the end of an archive lookup: given a failure or null and a shared holder for the found
 * file, it shows an error dialog, shows a not-found dialog, or starts extraction. The error check
 * comes first, so a thrown error wins even when a file was set.
 */
package cyou.alrira.alrira.adapters

import android.os.Handler
import android.os.Looper
import android.view.View
import cyou.alrira.alrira.R
import cyou.alrira.alrira.utilities.FileUtils
import dialogs.SafeDialog
import java.io.File
import kotlin.jvm.internal.Ref

internal class ArchiveExtractCallback(
  private val rgssaFile: Ref.ObjectRef<File?>,
  private val targetView: View
) : (Throwable?) -> Unit {
  override fun invoke(e: Throwable?) {
    when {
      // Dialogs are posted to the main looper so they are built on the UI thread, whichever thread
      // calls invoke.
      e != null -> {
        Handler(Looper.getMainLooper())
          .post { showArchiveExtractErrorDialog(targetView) }
      }

      rgssaFile.element == null -> {
        Handler(Looper.getMainLooper())
          .post { showArchiveNotFoundDialog(targetView) }
      }

      else -> {
        // This runs on the calling thread rather than being posted; the !! holds because the null
        // case was handled above.
        FileUtils.extractRGSSAWithProgress(rgssaFile.element!!, targetView.context)
      }
    }
  }

  internal companion object {
    private fun showArchiveExtractErrorDialog(view: View) {
      SafeDialog(view.context).show {
        title(R.string.error)
        message(R.string.error_could_not_extract_archive)
        positiveButton(R.string.ok)
      }
    }

    private fun showArchiveNotFoundDialog(view: View) {
      SafeDialog(view.context).show {
        title(R.string.error)
        message(R.string.error_could_not_find_archive)
        positiveButton(R.string.ok)
      }
    }
  }
}
