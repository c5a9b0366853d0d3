/*
 * Lets an Activity open the system document pickers for a single file or a folder tree, then
 * copies the picked documents into local java.io.File paths. The companion functions start the
 * picker intents with request codes held by a JoiFile instance. The host Activity must pass its
 * own onActivityResult arguments to this instance, which matches the request code and calls the
 * success callback with the returned Uri. For folders it can first take a persistable read and
 * write grant. Copying walks a DocumentFile tree recursively and mirrors subfolders under the
 * target directory, either one child at a time or through parallel streams.
 */
package cyou.alrira.alrira.file

import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// Helper for picking files and folders through the storage access framework and copying
// their content into local storage. Use openFolder or openFile, then forward the results
// to onActivityResult, which picks up on the request code and calls the matching callback.

class JoiFile(val activity: Activity) {

  /**
   * onActivityResult routes a result only by equality with these codes, so they must not clash
   * with other request codes the host Activity uses.
   */
  private val openFileRequestCode = 61715
  /**
   * When true, a picked folder's Uri gets a persistable read and write grant before
   * onFolderSuccess runs, so access can be kept beyond the current session.
   */
  var persistUriPermission: Boolean = false
  var onFileSuccess: (Uri) -> Unit = {}
  var onFileFailure: () -> Unit = {}

  private val openFolderRequestCode = 61469
  var onFolderSuccess: (Uri) -> Unit = {}
  val onFolderFailure: () -> Unit = {}
  companion object {
    fun openFile(file: JoiFile) {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)

      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) and (false)) {
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, null as Uri?)
      }
      intent.addCategory(Intent.CATEGORY_OPENABLE)
      intent.type = "*/*"
      // The result arrives in the Activity's onActivityResult, not here, and it has to be
      // forwarded to this object's onActivityResult.
      file.activity.startActivityForResult(intent, file.openFileRequestCode)
    }
    fun openFolder(file: JoiFile) {
      Log.d("JoiFile", "openFolder")
      // ACTION_OPEN_DOCUMENT_TREE returns a tree Uri, which is the kind that
      // DocumentFile.fromTreeUri in the copy functions works with.
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) and (false)) {
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, null as Uri?)
      }
      file.activity.startActivityForResult(intent, file.openFolderRequestCode)
    }
  }
  /**
   * Keeps a document name from changing the shape of the built path: a slash would add path
   * segments, and "." or ".." would resolve to the target folder itself or to its parent.
   */
  private fun requireLocalName(name: String) {
    if (name.contains('/') || name == "." || name == "..") throw (Exception("Document name is invalid."))
  }

  fun copyFile(source: DocumentFile, targetFile: File) {

    // The copy is a lambda so the retry below can run it again. Each run reopens the target
    // through outputStream, which truncates it, so a retry rewrites the file from the start
    // instead of appending.
    val open = {
      if (!targetFile.exists()) {
        val targetParent = targetFile.parentFile
        targetParent?.mkdirs()
        targetFile.createNewFile()
      }
      targetFile.outputStream().use { outputStream ->
        val inputStream = activity.contentResolver.openInputStream(source.uri)
        // A null stream becomes an exception, so it takes the same retry path as a failed read.
        if (inputStream == null) throw (Exception("One of the streams is null."))
        inputStream.use {
          val buffer = ByteArray(4096)
          var bytesRead: Int
          // Copies in 4096-byte chunks until read returns -1, and writes only bytesRead bytes each
          // time. For example, a 10000-byte file is read as 4096, 4096 and 1808 bytes, then -1.
          while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
          }
        }
      }
    }
    // A failed copy is retried once
    try {
      open()
    } catch (fuil: java.lang.Exception) {
      // The second attempt is not caught, so its exception reaches the caller.
      open()
    }

  }
  fun copyFolder(sourceUri: Uri?, targetFile: File) {
    if (sourceUri == null) throw (Exception("One of the Uris are null."))

    val source = DocumentFile.fromTreeUri(activity, sourceUri)!!
    if (!targetFile.exists()) targetFile.mkdirs()

    // Children are handled in listing order, and each subfolder is copied completely before its
    // next sibling.
    for (doc in source.listFiles().toList()) {
      if (doc?.name == ".") continue
      // A child that is the picked folder itself is skipped, so a folder is never copied into
      // itself; a subfolder that only shares its name is copied.
      if (doc?.uri == source.uri) continue
      if ((doc?.isDirectory == true)) {
        // A child with a null or blank name aborts the whole copy. A child that is neither a
        // directory nor a file is skipped.
        if (doc.name == null || doc.name!!.isBlank()) throw (Exception("Document name is null."))
        requireLocalName(doc.name!!)
        // The local path is the parent path plus the display name, so two children with the same
        // name map to the same local path.
        val folder = File("${targetFile.absolutePath}/${doc.name}")
        folder.mkdirs()
        copyFolder(doc.uri, folder)
      }
      else if (doc?.isFile == true) {
        if (doc.name == null || doc.name!!.isBlank()) throw (Exception("Document name is null."))
        requireLocalName(doc.name!!)
        copyFile(doc, File("${targetFile.absolutePath}/${doc.name}"))
      }
    }
  }

  fun copyFolderNIO(sourceUri: Uri?, targetFile: File) {
    if (sourceUri == null) throw (Exception("One of the Uris are null."))

    val source = DocumentFile.fromTreeUri(activity, sourceUri)!!
    if (!targetFile.exists()) targetFile.mkdirs()
      // Children are handled on a parallel stream, and subfolders recurse the same way, so files
      // are written in no fixed order. An exception in any child ends the forEach and is rethrown
      // to the caller.
      source.listFiles().toList().parallelStream()?.forEach {doc ->
        if (doc?.name == ".") return@forEach
        if (doc?.uri == source.uri) return@forEach
        if ((doc?.isDirectory == true)) {
          if (doc.name == null || doc.name!!.isBlank()) throw (Exception("Document name is null."))
          requireLocalName(doc.name!!)
          val folder = File("${targetFile.absolutePath}/${doc.name}")
          folder.mkdirs()
          copyFolderNIO(doc.uri, folder)
        }
        else if (doc?.isFile == true) {
          if (doc.name == null || doc.name!!.isBlank()) throw (Exception("Document name is null."))
          requireLocalName(doc.name!!)
          val xd = File("${targetFile.absolutePath}/${doc.name}")
          val f = {
            if (!xd.exists()) {
              val targetParent = xd.parentFile
              targetParent?.mkdirs()
              xd.createNewFile()
            }

            activity.contentResolver.openInputStream(doc.uri).use {
              // REPLACE_EXISTING lets Files.copy overwrite the file that was just created or that
              // already existed.
              Files.copy(it, xd.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
          }
          // A failed copy is retried once
          try {
            f()
          } catch (fuil: java.lang.Exception) {
            f()
          }
        }
      }


  }

  fun copyFolderParallel(sourceUri: Uri?, targetFile: File) {
    if (sourceUri == null) throw (Exception("One of the Uris are null."))

    val source = DocumentFile.fromTreeUri(activity, sourceUri)!!
    if (!targetFile.exists()) targetFile.mkdirs()
    // Works like copyFolderNIO, but file copies go through copyFile, with its buffered loop and
    // retry.
    source.listFiles().toList().parallelStream()?.forEach { doc ->
      if (doc?.name == ".") return@forEach
      if (doc?.uri == source.uri) return@forEach
      if ((doc?.isDirectory == true)) {
        if (doc.name == null || doc.name!!.isBlank()) throw (Exception("Document name is null."))
        requireLocalName(doc.name!!)
        val folder = File("${targetFile.absolutePath}/${doc.name}")
        folder.mkdirs()
        copyFolderParallel(doc.uri, folder)
      }
      else if (doc?.isFile == true) {
        if (doc.name == null || doc.name!!.isBlank()) throw (Exception("Document name is null."))
        requireLocalName(doc.name!!)
        copyFile(doc, File("${targetFile.absolutePath}/${doc.name}"))
      }
    }


  }

  /**
   * Results with this code are passed to onSaveSuccess.
   */
  private val saveRequestCode = 23166
  val onSaveSuccess: (Uri) -> Unit = {}
  val onSaveFailure: () -> Unit = {}


  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Routes by result code first, then by request code. An OK result without a data Uri calls no
    // callback.
    when (resultCode) {
      Activity.RESULT_OK -> {
        if (requestCode == openFileRequestCode) {
          data?.data?.also {
            onFileSuccess(it)
          }
        }
        else if (requestCode == openFolderRequestCode) {
          data?.data?.also {
            if (persistUriPermission)
            // The grant covers both read and write, and it is taken before onFolderSuccess so the
            // callback can rely on it.
            activity.applicationContext.contentResolver.takePersistableUriPermission(it, FLAG_GRANT_READ_URI_PERMISSION or FLAG_GRANT_WRITE_URI_PERMISSION)
            onFolderSuccess(it)
          }
        }
        else if (requestCode == saveRequestCode) {
          data?.data?.also {
            onSaveSuccess(it)
          }
        }
      }
      // On cancel, only the file request reports failure. Canceled folder and save requests end
      // without calling any callback.
      Activity.RESULT_CANCELED -> {
        if (requestCode == openFileRequestCode) onFileFailure()
      }
    }


  }
}
