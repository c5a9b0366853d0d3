/*
 * Unpacks files stored in a packed container inside a Windows executable. extract finds the
 * signature, copies the size-limited header block to a temporary file, parses all entries from
 * that copy, and then writes files and folders under a target directory. Stored file bytes are
 * read sequentially from the executable itself, so entries must be written in their stored order.
 * Folder entries recursively consume their children from the shared pendingEntries iterator.
 */
package cyou.alrira.alrira.enigma

import android.util.Log
import cyou.alrira.alrira.utilities.FileUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import struct.StructUnpacker

/**
 * Every exit path of extract closes the file, so one instance serves one extraction.
 */
class EnigmaVB(private val filePath: String) {
    /**
     * Null when opening failed, and extract then returns false.
     */
    private val `file`: RandomAccessFile?
    private var pendingEntries: kotlin.collections.Iterator<kotlin.collections.Map<kotlin.String, kotlin.Any?>>? =
            null
    // "EVB\0" signature that marks the start of the packed container
    private val magicPattern = byteArrayOf(0x45, 0x56, 0x42, 0x00)
    private val fileType2 = 2
    private val fileType3 = 3
    /**
     * 8 MiB serves as the signature scan block, the header size limit and the file copy chunk.
     */
    private val bufferSize = 8 * 1024 * 1024
    /**
     * The name is followed by three zeros and the entry type; type 2 is written as a file and type
     * 3 as a folder.
     */
    private val terminators2 = listOf<Byte>(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x02.toByte())
    private val terminators3 = listOf<Byte>(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x03.toByte())

    init {
        `file` = try {
            RandomAccessFile(filePath, "r")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns true after the first entry, and any children it pulls in, is written under path.
     * Returns false for a path without "exe", a missing signature, an oversized header or any
     * exception.
     */
    fun extract(path: String): Boolean {
        val `file` = `file` ?: return false
        if (!filePath.lowercase().contains("exe")) {
            `file`.close()
            return false
        }
        try {
            if (!findMagic()) {
                `file`.close()
                return false
            }
            val headerData = readHeader()
            if (headerData == null) {
                `file`.close()
                return false
            }
            // All entries are parsed into memory first, so the temporary data file can be closed
            // and deleted before output starts.
            pendingEntries = readEntries(headerData).iterator()
            (headerData["data"] as RandomAccessFile).close()
            (headerData["tempFile"] as File).delete()
            // Only the first entry is extracted here, because folder entries pull in their own
            // children.
            if (pendingEntries!!.hasNext()) {
                extractEntry(path, pendingEntries!!.next())
            }
            `file`.close()

            return true
        } catch (e: Exception) {
            `file`.close()
            Log.d("EnigmaVB", android.util.Log.getStackTraceString(e))
            return false
        }
    }

    private fun readEntries(headerData: LinkedHashMap<String, Any>): ArrayList<Map<String, Any>> {
        val data = headerData["data"] as RandomAccessFile
        val entries = ArrayList<Map<String, Any>>()
        // Stops at the first entry that is null or throws, and keeps the entries already read.
        while (data.filePointer + 44 < data.length()) {
            try {
                val entryHeader = readEntryHeader(data)
                val entryDetails = readEntryDetails(data, entryHeader)
                val mergedEntry =
                        if (entryHeader != null && entryDetails != null) {
                            LinkedHashMap<String, Any>().apply {
                                putAll(entryHeader)
                                putAll(entryDetails)
                            }
                        } else {
                            null
                        }
                if (mergedEntry != null) {
                    entries.add(mergedEntry)
                } else {
                    break
                }
            } catch (e: Exception) {
                break
            }
        }
        return entries
    }

    /**
     * Unpacks 16 bytes as a little-endian uint32 size, an 8-byte field and a uint32 object count,
     * then skips 11 bytes and copies size − 27 bytes into a temp file that the caller must close
     * and delete.
     */
    private fun readHeader(): LinkedHashMap<String, Any>? {
        val file = file
        val magicNbsha = ByteArray(16)
        file?.read(magicNbsha)
        val header = StructUnpacker.unpack("<I8sI", bytesToChars(magicNbsha))
        val headerData = LinkedHashMap<String, Any>()
        headerData["size"] = header[0]
        headerData["objects_count"] = header[2]
        file?.read(ByteArray(11))
        // For example, a size of 1,000,027 gives 1,000,000 data bytes; anything over 8 MiB returns
        // null.
        val dataSize = (headerData["size"] as Long).toInt() - 27
        if (dataSize > bufferSize) {
            return null
        }
        val data = ByteArray(dataSize)
        file?.read(data)
        val tempFile = File.createTempFile("enigma", ".data")
        tempFile.writeBytes(data)
        val randomAccessFile = RandomAccessFile(tempFile, "r")
        headerData["data"] = randomAccessFile
        headerData["tempFile"] = tempFile
        // After these 4 bytes are skipped, extractEntry reads stored file contents from this
        // position.
        file?.read(ByteArray(4))
        return headerData
    }

    /**
     * Starts at the .enigma1 section when one is found (-1 means the scan starts at offset 0) and
     * scans in 8 MiB blocks. On success it leaves the pointer 64 bytes past the signature.
     */
    private fun findMagic(): Boolean {
        val file = file
        var sectionPosition = FileUtils.PEGetSectionAddress(filePath, ".enigma1")
        Log.d("EnigmaVB", "Section address = $sectionPosition")
        if (sectionPosition != -1L && file != null) {
            file.seek(sectionPosition)
        }
        val buffer = ByteArray(bufferSize)
        var bytesRead = file?.read(buffer) ?: 0
        while (bytesRead > 0) {
            Log.d("EnigmaVB", "Readed a block")
            val position = kmpSearch(magicPattern, buffer, bytesRead)
            if (position != -1L) {
                // Rewind the file to the position of the signature within the block just read
                val shiftBack = bytesRead - position
                file?.seek(file.filePointer - shiftBack)
                Log.d("EnigmaVB", "Magic found at ${file?.filePointer}")
                file?.read(ByteArray(64))
                return true
            }
            // Stepping back 3 bytes lets a signature that is split across two blocks still match.
            if (bytesRead >= magicPattern.size) {
                file?.seek(file.filePointer - (magicPattern.size - 1))
            }
            bytesRead = file?.read(buffer) ?: 0
        }
        return false
    }

    /**
     * Reads 3 bytes, skips one, then scans to the terminator. Returns the name, the leading uint16
     * as object_counts and the type, or null if fewer than 44 bytes remain or the name is empty.
     */
    private fun readEntryHeader(fileV: RandomAccessFile): MutableMap<String, Any>? {
        if (fileV.filePointer + 44 > fileV.length()) {
            return null
        }
        val nameSize = ByteArray(3)
        fileV.read(nameSize)
        val name = ArrayList<Byte>()
        val slideWin = ArrayList<Byte>()
        val byte = ByteArray(1)
        fileV.read(byte)
        fileV.read(byte)
        // The name runs until a 00 00 00 <type> sequence follows it
        while (!bytesEqual(slideWin, terminators2) && !bytesEqual(slideWin, terminators3)) {
            if (slideWin.size > 3) {
                slideWin.removeAt(0)
            }
            slideWin.add(byte[0])
            name.add(byte[0])
            fileV.read(byte)
        }
        // These removals drop the type byte and two of the zeros, so one zero stays on the name.
        name.removeAt(name.size - 1)
        name.removeAt(name.size - 1)
        name.removeAt(name.size - 1)
        Log.d("EnigmaVB", "Name size = " + name.size)
        // Moving back 5 bytes lands on the terminator's first zero, so the payload re-reads 00 00
        // 00 and the type.
        fileV.seek(fileV.filePointer - 5)
        if (name.isNotEmpty()) {
            val name = name.toByteArray()
            val payload = ByteArray(4)
            fileV.read(payload)
            val entryHeader = ArrayList<Byte>()
            entryHeader.addAll(nameSize.toList())
            entryHeader.addAll(name.toList())
            entryHeader.addAll(payload.toList())
            // The layout is a uint16, an ignored byte, the name, three zeros and an unsigned type;
            // the output of the native decodeUTF16LE for the name is read as UTF-8.
            val result = StructUnpacker.unpack("<Hc${name.size}s3sB", bytesToChars(entryHeader.toByteArray()))
            return mutableMapOf<String, Any>(
                    "name" to String(decodeUTF16LE(result[2] as ByteArray), Charset.forName("UTF-8")),
                    "object_counts" to result[0],
                    "type" to result[4]
            )
        }
        return null
    }

    /**
     * File entries read 53 bytes (2+4+4+8+8+8+15+4 per the template) and folder entries read 37;
     * any other type throws, which ends readEntries.
     */
    private fun readEntryDetails(fileV: RandomAccessFile, header: Map<String, Any>?): Map<String, Any>? {
        val header = header ?: return null
        val type = header["type"]
        val template =
                when (type) {
                    fileType2 -> "<2sI4sQQQ15sI"
                    fileType3 -> "<37s"
                    else -> throw Exception("Unknown file type")
                }
        val blockSize = if (type == fileType2) 53 else 37
        val contents = ByteArray(blockSize)
        fileV.read(contents)
        if (type == fileType2) {
            // The 12 trailing bytes are skipped only when more than 12 remain.
            if (fileV.filePointer + 12 < fileV.length()) {
                fileV.read(ByteArray(12))
            }
        }
        val result = StructUnpacker.unpack(template, bytesToChars(contents))
        return if (type == fileType2) {
            mapOf(
                    "original_size" to result[1],
                    "time1" to result[3],
                    "time2" to result[4],
                    "time3" to result[5],
                    "reserved" to result[6],
                    "stored_size" to result[7]
            )
        } else {
            mapOf("reserved" to result[0])
        }
    }

    /**
     * "%DEFAULT FOLDER%" means cwd itself. File entries copy stored_size bytes from the main
     * file's current position, so calls must follow the stored order.
     */
    private fun extractEntry(cwd: String, header: Map<String, Any?>?) {
        val header = header ?: return
        val dirpath = if ((header["name"] as String).contentEquals("%DEFAULT FOLDER%")) cwd else "$cwd${File.separator}${header["name"]}"
        val fp = File(dirpath)
        // Canonical paths are compared, so .. segments or symlinks that resolve outside cwd cause
        // the entry to be skipped.
        if (!isWithin(File(cwd), fp)) {
            Log.d("EnigmaVB", "Skipping entry outside of ${cwd}")
            return
        }

        if (header["type"] == fileType2) {
            Log.d("EnigmaVB", "Extracting ${fp.path}")
            // Up to 5 attempts are made, and only a FileNotFoundException triggers another one.
            var retries = 0
            var finished = false
            while (!finished && retries < 5) {
                retries++
                var fileSize = 0L
                var skip = 0
                var isStarted = true
                try {
                    fileSize = header["stored_size"] as Long
                    if (fp.exists()) {
                        fp.delete()
                    }
                    fp.createNewFile()
                } catch (e: FileNotFoundException) {
                    isStarted = false
                }
                if (isStarted) {
                    try {
                        // For example, 20 MiB copies two full chunks and then 4 MiB, while exactly
                        // 8 MiB copies only the remainder.
                        while (skip + bufferSize < fileSize) {
                            val chunk = ByteArray(bufferSize)
                            file?.read(chunk)
                            fp.appendBytes(chunk)
                            skip += bufferSize
                        }
                        val chunk = ByteArray(fileSize.toInt() - skip)
                        file?.read(chunk)
                        fp.appendBytes(chunk)
                        finished = true
                    } catch (e: FileNotFoundException) {
                        finished = false
                    }
                }
            }
        } else {
            if (!fp.exists()) {
                fp.mkdirs()
            }
            // A folder entry is followed by its children in the entry list
            val count = header["object_counts"] as Int
            for (i in 0 until count) {
                if (pendingEntries != null && pendingEntries!!.hasNext()) {
                    extractEntry(dirpath, pendingEntries!!.next())
                }
            }
        }
    }

    /**
     * Climbs through target's canonical parents and returns true when one equals base's canonical
     * path, including when target is base itself.
     */
    private fun isWithin(base: File, target: File): Boolean {
        val basePath = base.canonicalFile
        var current: File? = target.canonicalFile
        while (current != null) {
            if (current == basePath) return true
            current = current.parentFile
        }
        return false
    }

    private external fun decodeUTF16LE(bytes: ByteArray): ByteArray

    companion object {
        // Knuth-Morris-Pratt search over the whole buffer; returns the match offset or -1
        private fun kmpSearch(pattern: ByteArray, text: ByteArray, bufferSize: Int): Long {
            val prefixFunction = IntArray(pattern.size)
            var k = 0
            var matched = 0
            var matchStart = -1L
            for (i in 1 until prefixFunction.size) {
                // prefixFunction[i] is the longest proper prefix of pattern that ends at i, and a
                // mismatch falls back through it instead of restarting.
                while (k > 0 && pattern[k] != pattern[i]) k = prefixFunction[k - 1]
                if (pattern[k] == pattern[i]) k++
                prefixFunction[i] = k
            }
            for (i in 0 until bufferSize) {
                while (matched > 0 && pattern[matched] != text[i]) matched = prefixFunction[matched - 1]
                if (pattern[matched] == text[i]) matched++
                if (matched == pattern.size) {
                    matchStart = (i - pattern.size + 1).toLong()
                    break
                }
            }
            return matchStart
        }

        private fun bytesEqual(a: ArrayList<Byte>, b: List<Byte>): Boolean {
            if (a.size != b.size) return false
            for (i in a.indices) {
                if (a[i] != b[i]) return false
            }
            return true
        }

        /**
         * Byte.toInt sign-extends, so byte 0xFF becomes char U+FFFF.
         */
        private fun bytesToChars(bytes: ByteArray): CharArray {
            return CharArray(bytes.size) { bytes[it].toInt().toChar() }
        }
    }
}
