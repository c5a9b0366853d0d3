/*
 * Extracts every entry of a caller-supplied zipFile into a target folder and reports progress
 * through a (bytesDone, totalSize) callback. The total is read once from the archive file before
 * extraction begins, and zip4j is set to work on the calling thread. On Android O and later, the
 * headers go through a parallel stream, one ZipEntryExtractor per header. Older versions run the
 * same skip, extract and count steps inline and in order. If zipFile is still null, headers is
 * null and nothing is extracted.
 */
package cyou.alrira.alrira.installer

import android.os.Build
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.progress.ProgressMonitor

class ZipExtractor {
        var manifest: Manifest? = null
        var zipFile: ZipFile? = null

        fun extract(target: String, callback: (Long, Long) -> Unit) {
                val bytesDone = Ref.LongRef()
                val headers: List<FileHeader>? = zipFile?.fileHeaders
                val file = zipFile?.file
                var fileSize = 0L
                if(file != null) {
                        val s = FileInputStream(file)
                        // The use block closes the stream as soon as the count has been read.
                        fileSize = s.use { it.available().toLong() }
                }
                // With run-in-thread off, zip4j does its work on the caller's thread instead of
                // starting its own.
                zipFile?.setRunInThread(false)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                headers
                        ?.parallelStream()
                        ?.forEach{
                                // Each header gets a new extractor, but all of them share this
                                // object as a lock and one bytesDone counter.
                                ZipEntryExtractor(target, this, bytesDone, callback, fileSize)(it)
                        }
                }
                else {
                        headers?.forEach { header ->
                                val fileName = if (header.isFileNameUTF8Encoded) {
                                        header.fileName
                                } else {
                                        String(header.fileName.toByteArray(Charsets.UTF_8))
                                }

                                if (!isWithin(target, fileName)) {
                                        return@forEach
                                }

                                if (!header.isDirectory) {
                                        zipFile?.extractFile(header, target, fileName)

                                        // Polls every 10 ms until zip4j's progress monitor leaves
                                        // BUSY.
                                        while (zipFile?.progressMonitor?.state == ProgressMonitor.State.BUSY) {
                                                Thread.sleep(10)
                                        }

                                        val newBytesDone = bytesDone.element + header.compressedSize
                                        bytesDone.element = newBytesDone
                                        callback(bytesDone.element, fileSize)
                                } else {
                                        File("$target${File.separator}$fileName").mkdirs()
                                }
                        }
                }
        }

        /**
         * Performs the same canonical-prefix check as ZipEntryExtractor. An empty base is treated
         * as the filesystem root.
         */
        private fun isWithin(base: String, name: String): Boolean {
                val baseDir = File(base.ifEmpty { File.separator }).canonicalFile
                val target = File("$base${File.separator}$name").canonicalFile
                val prefix = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
                return target == baseDir || target.path.startsWith(prefix)
        }
}
