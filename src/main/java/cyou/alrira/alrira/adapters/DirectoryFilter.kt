package cyou.alrira.alrira.adapters

import java.io.File

/* Dir selector code block */
object DirectoryFilter : Function1<File, Boolean> {
  /**
   * Accepts only directories, so files never show up in selection.
   */
  override fun invoke(file: File): Boolean {
    return file.isDirectory
  }
}
