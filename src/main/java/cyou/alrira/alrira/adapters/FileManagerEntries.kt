package cyou.alrira.alrira.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import cyou.alrira.alrira.R
import cyou.alrira.alrira.file.JoiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Lists the file manager's current folder (the game folder at first) into its entries, then
 * refreshes the list on the main thread.
 */
fun loadEntries(adapter: FileManagerAdapter) {
    if (adapter.currentDirectory == null) adapter.currentDirectory = File(adapter.initialPath)

    // Rebuilds the listing with folders first, then files. Each group is sorted by
    // case-sensitive compareTo, so "B" comes before "a". The map keeps insertion order.
    val entries = LinkedHashMap<String, File?>()

    val folders = mutableMapOf<String, File?>()
    val files = mutableMapOf<String, File?>()
    val items = adapter.currentDirectory?.listFiles()
    if (items != null) {
        for (item in items) {
            if (item.isDirectory) {
                folders[item.name] = item
            } else {
                files[item.name] = item
            }
        }
    }

    val sortedFolders = folders.toSortedMap { p0, p1 ->
        p0?.compareTo(
            p1 ?: ""
        ) ?: 0
    }
    val sortedFiles = files.toSortedMap { p0, p1 ->
        p0?.compareTo(
            p1 ?: ""
        ) ?: 0
    }

    for (key in sortedFolders.keys) {
        entries[key] = sortedFolders[key]
    }

    for (key in sortedFiles.keys) {
        entries[key] = sortedFiles[key]
    }

    // Posted to the main looper so the adapter refresh runs on the UI thread.
    Handler(Looper.getMainLooper()).post {
        adapter.entries = entries
        adapter.notifyDataSetChanged()
    }
}

/** A tapped folder becomes the listed one; a tapped file stays as it is. */
fun File?.onEntryClick(adapter: FileManagerAdapter, context: Context) {
    if (this?.isDirectory == true) {
        adapter.currentDirectory = this
        loadEntries(adapter)
    }
}

/**
 * The file menu's delete (DialogActionListener kind 0): removes the file or the whole folder while
 * the progress dialog shows its name. A failure reaches the job's completion handler.
 */
fun copyTransaction(file: File?, text: TextView, context: Context): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.Main) { text.text = context.getString(R.string.deleting_file, file?.name) }
    if (file == null || !file.deleteRecursively()) throw Exception("Could not delete $file")
}

/** The file menu's save (FileManagerCallback kind 0): writes the file into the document made for it. */
fun copyDocumentTransaction(joiFile: JoiFile, source: File, target: DocumentFile): suspend CoroutineScope.() -> Unit = {
    val output = joiFile.activity.contentResolver.openOutputStream(target.uri) ?: throw Exception("One of the streams is null.")
    output.use { out -> source.inputStream().use { it.copyTo(out) } }
}
