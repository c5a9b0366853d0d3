/*
 * Copies one child of a document tree into a local folder; a parallel stream runs it once per
 * child. Children for which d() holds get a folder created under targetDir and are copied
 * recursively through the exporter. Children for which e() holds are copied as single files. Mode
 * 0 and every other mode use different exporter paths for both cases, and childFile keeps each
 * destination strictly inside targetDir.
 */
package app.documents

import java.io.File

class DocumentCopyTask(
    val root: L.c_2,
    val targetDir: File,
    val exporter: DocumentExporter,
    val mode: Int
) : (Any?)->Any? {

    /**
     * Returns Unit whatever happens, but a null or blank child name throws instead of being
     * skipped.
     */
    override fun invoke(document: Any?): Any? {
        val entry = document as L.a_2?
        val isDot = entry?.b() == "."
        val name = entry?.b()
        // Root itself and entries named "." are skipped, so a folder is never copied into
        // itself.
        if (entry?.c() != root.c() && !isDot) {
            when (mode) {
                // Mode 0 recurses through copyTreeParallel, so each nested folder level is again
                // split across a parallel stream.
                0 -> if (entry != null && entry.d()) {
                    val docName = entry.b()
                    if (docName == null || docName.isBlank()) {
                        throw Exception("Document name is null.")
                    }
                    val dest = childFile(targetDir, docName)
                    dest.mkdirs()
                    exporter.copyTreeParallel(entry.c(), dest)
                } else if (entry != null && entry.e()) {
                    val fileName = entry.b()
                    if (fileName == null || fileName.isBlank()) {
                        throw Exception("Document name is null.")
                    }
                    val outFile = childFile(targetDir, fileName)
                    val copyAction = CopyAction(outFile, exporter, entry, 0)
                    // A failed copy is retried once
                    try {
                        copyAction()
                    } catch (e: Exception) {
                        copyAction()
                    }
                }

                else -> if (entry != null && entry.d()) {
                    val docName = entry.b()
                    if (docName == null || docName.isBlank()) {
                        throw Exception("Document name is null.")
                    }
                    val dest = childFile(targetDir, docName)
                    dest.mkdirs()
                    exporter.copyTreeParallelFiles(entry.c(), dest)
                } else if (entry != null && entry.e()) {
                    val docName = entry.b()
                    if (docName == null || docName.isBlank()) {
                        throw Exception("Document name is null.")
                    }
                    val destFile = childFile(targetDir, docName)
                    exporter.copyDocument(entry, destFile)
                }
            }
        }
        return Unit
    }

    private fun childFile(dir: File, name: String): File {
        // The path is joined by hand and then made canonical. A name of ".." or "../x" resolves to
        // the base or outside it, and "." resolves to the base itself, so all three throw.
        val child = File(dir.absolutePath + "/" + name)
        val base = dir.canonicalFile
        val resolved = child.canonicalFile
        if (resolved == base || !resolved.toPath().startsWith(base.toPath())) {
            throw Exception("Document name is invalid.")
        }
        return child
    }
}
