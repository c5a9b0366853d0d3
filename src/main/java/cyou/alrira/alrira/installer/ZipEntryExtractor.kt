/*
 * Extracts a single zip4j entry as a function object that ZipExtractor applies to each header,
 * possibly from several threads at once. Entries that resolve outside the destination are skipped,
 * and directories are created directly. Files are extracted one at a time under a lock on the
 * shared ZipExtractor. After each file, the shared byte counter grows by that entry's compressed
 * size, and the callback receives the running total and totalSize.
 */
package cyou.alrira.alrira.installer

import java.io.File
import kotlin.jvm.internal.Ref
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.progress.ProgressMonitor

class ZipEntryExtractor(
        private val destPath: String,
        private val extractor: ZipExtractor,
        private val bytesDone: Ref.LongRef,
        private val callback: (Long, Long) -> Unit,
        private val totalSize: Long
) : (FileHeader) -> Unit {

        override fun invoke(header: FileHeader) {
                val fileName = if (header.isFileNameUTF8Encoded) {
                        header.fileName
                } else {
                        String(header.fileName.toByteArray(Charsets.UTF_8))
                }

                if (!isWithin(destPath, fileName)) {
                        return
                }

                if (!header.isDirectory) {
                        // Locking on the ZipExtractor serializes use of its single ZipFile across
                        // parallel workers. The loop then waits until zip4j reports the extraction
                        // is no longer busy.
                        synchronized(extractor) {
                                extractor.zipFile?.extractFile(header, destPath, fileName)

                                while (extractor.zipFile?.progressMonitor?.state == ProgressMonitor.State.BUSY) {
                                        Thread.sleep(10)
                                }
                        }

                        // The counter update and the callback share one lock, so reported totals
                        // rise in step with completed entries.
                        synchronized(bytesDone) {
                                val newBytesDone = bytesDone.element + header.compressedSize
                                bytesDone.element = newBytesDone
                                callback(bytesDone.element, totalSize)
                        }
                } else {
                        File("$destPath${File.separator}$fileName").mkdirs()
                }
        }

        /**
         * Compares canonical paths. With base /sd/g, the name ../x resolves to /sd/x, which lacks
         * the prefix /sd/g/ and is rejected. Adding the separator to the prefix also stops /sd/g2
         * from matching.
         */
        private fun isWithin(base: String, name: String): Boolean {
                val baseDir = File(base.ifEmpty { File.separator }).canonicalFile
                val target = File("$base${File.separator}$name").canonicalFile
                val prefix = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
                return target == baseDir || target.path.startsWith(prefix)
        }
}
