/*
 * Copies a document tree, opened through the resolver, into a local folder and routes activity
 * results to callbacks. copyTree walks the tree one child at a time and recurses into folders.
 * copyTreeParallel and copyTreeParallelFiles instead hand each child to a DocumentCopyTask on a
 * parallel stream, and that task calls back into this exporter for nested folders and files. Every
 * child name goes through childFile before anything is written for it.
 */
package app.documents

import android.content.Intent
import android.net.Uri

import app.ui.mappers.UiMapper

import e.m_2

import KeyBindings.Callback

import java.io.File

class DocumentExporter(val resolver: m_2) {
    /**
     * onCancelled, onTreeSelected and onDocumentSelected are vars so callers can swap them;
     * onFileSelected is fixed at construction.
     */
    var onCancelled: () -> Any? = Callback(8)

    var onTreeSelected: (Any?)->Any? = UiMapper(1)

    var onDocumentSelected: (Any?)->Any? = UiMapper(2)

    val onFileSelected = UiMapper(3)

    /**
     * Called both by copyTree and by DocumentCopyTask in non-zero modes; the CopyAction here is
     * built with mode 1, while mode-0 tasks build theirs with 0.
     */
    fun copyDocument(source: L.a_2, file: File?) {
        val action = CopyAction(file, this, source, 1)
        // A failed copy is retried once
        try {
            action.invoke()
        } catch (e: Exception) {
            action.invoke()
        }
    }

    @Throws(Exception::class)
    fun copyTree(uri: Uri?, targetFile: File) {
        val uri2 = uri ?: throw Exception("One of the Uris are null.")
        val docTree = L.a_2.a(resolver, uri2)
        if (!targetFile.exists()) {
            targetFile.mkdirs()
        }
        // The target folder is created before listing, so an empty tree still leaves an empty
        // folder behind.
        val children = docTree.f().toList()
        children?.forEach { file ->
            val file2 = file as L.a_2?
            val isDot = file2?.b() == "."
            val name = file2?.b()
            // Skips the tree itself and children named ".".
            if (file2?.c() != docTree.c() && !isDot) {
                if (file2 != null && file2.d()) {
                    val docName = file2.b()
                    if (docName == null || docName.isBlank()) {
                        throw Exception("Document name is null.")
                    }
                    val dest = childFile(targetFile, docName)
                    dest.mkdirs()
                    // Recursion is depth-first and sequential, so an exception from any child
                    // stops the remaining siblings at this level and above.
                    copyTree(file2.c(), dest)
                } else if (file2 != null && file2.e()) {
                    val fileName = file2.b()
                    if (fileName == null || fileName.isBlank()) {
                        throw Exception("Document name is null.")
                    }
                    copyDocument(file2, childFile(targetFile, fileName))
                }
            }
        }
    }

    @Throws(Exception::class)
    fun copyTreeParallel(uri: Uri?, targetFile: File) {
        val uri2 = uri ?: throw Exception("One of the Uris are null.")
        val docTree = L.a_2.a(resolver, uri2)
        if (!targetFile.exists()) {
            targetFile.mkdirs()
        }
        val children = docTree.f().toList()
        // Children are handled concurrently, so the order in which siblings are copied is not
        // fixed.
        children?.parallelStream()?.forEach(CopyConsumer(DocumentCopyTask(docTree, targetFile, this, 0), 0))
    }

    @Throws(Exception::class)
    fun copyTreeParallelFiles(uri: Uri?, targetFile: File) {
        val uri2 = uri ?: throw Exception("One of the Uris are null.")
        val docTree = L.a_2.a(resolver, uri2)
        if (!targetFile.exists()) {
            targetFile.mkdirs()
        }
        val children = docTree.f().toList()
        // Same flow as copyTreeParallel, but the task is built in mode 1, so nested folders
        // recurse through this method and files go through copyDocument.
        children?.parallelStream()?.forEach(CopyConsumer(DocumentCopyTask(docTree, targetFile, this, 1), 1))
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. A cancel is reported only for
        // request code 61715, the code that also feeds onTreeSelected, and an OK result with no
        // data Uri is dropped.
        if (resultCode != -1) {
            if (resultCode == 0 && requestCode == 61715) {
                onCancelled.invoke()
            }
        } else if (requestCode == 61715) {
            if (data != null) {
                val data2 = data.data
                if (data2 != null) {
                    onTreeSelected.invoke(data2)
                }
            }
        } else if (requestCode == 61469) {
            if (data != null) {
                val data3 = data.data
                if (data3 != null) {
                    onDocumentSelected.invoke(data3)
                }
            }
        } else if (requestCode == 23166 && data != null) {
            val data4 = data.data
            if (data4 != null) {
                onFileSelected.invoke(data4)
            }
        }
    }

    private fun childFile(dir: File, name: String): File {
        // Same check as DocumentCopyTask.childFile: the resolved path must be a strict descendant
        // of dir, or the copy throws before creating anything.
        val child = File(dir.absolutePath + "/" + name)
        val base = dir.canonicalFile
        val resolved = child.canonicalFile
        if (resolved == base || !resolved.toPath().startsWith(base.toPath())) {
            throw Exception("Document name is invalid.")
        }
        return child
    }

    companion object
}
