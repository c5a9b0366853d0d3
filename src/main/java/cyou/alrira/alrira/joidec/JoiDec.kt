/*
 * Kotlin front end for the native joidec library. Each public method forwards to a matching
 * external function and converts its result: byte arrays become Strings and extraction error codes
 * become Result. init must run first so that System.loadLibrary binds the external functions
 * before any of them are called.
 */
package cyou.alrira.alrira.joidec

import java.io.InputStream

object JoiDec {
    fun init() {
        System.loadLibrary("joidec")
    }

    fun hasPassword(archive_path: String) : Boolean {
        return archiveHasPassword(archive_path)
    }

    fun getRequiredSize(archive_path: String, password: String) : Long {
        return archiveGetSize(archive_path, password)
    }

    fun listFiles(archive_path: String, password: String): List<String> {
        return archiveListFiles(archive_path, password).map { String(it) }
    }

    fun extract(archive_path: String, output_path: String, tmp_path: String, password: String, remove_prefix : String, progressListener : ProgressListener) : Result {
        val errorCode = extractArchive(archive_path, output_path, tmp_path, password, remove_prefix, progressListener)
        return Result.forErrorCode(errorCode)
    }

    fun extractPCK(ifile: String, ofile: String): Boolean {
        return extractPck(ifile, ofile)
    }

    /**
     * Reads the whole stream into memory and decodes the native result with the platform default
     * charset. This method does not close the stream.
     */
    fun getEncoding(`is`: InputStream): String {
        val data: ByteArray = `is`.readBytes()
        val encoding = getEncoding(data)
        return String(encoding)
    }

    /**
     * Handed to the native extractor as its progress sink.
     */
    interface ProgressListener {
        fun onProgress(progress: Int)
    }

    private external fun archiveHasPassword(archive_path: String) : Boolean
    private external fun archiveGetSize(archive_path: String, password: String) : Long
    private external fun archiveListFiles(archive_path: String, password: String): Array<ByteArray>
    private external fun extractArchive(archive_path: String, output_path: String, tmp_path: String, password: String, remove_prefix : String, progressListener : ProgressListener) : Int
    private external fun extractPck(ifile: String, ofile: String): Boolean
    private external fun getEncoding(data: ByteArray?): ByteArray

    enum class Result(val errorCode: Int) {
        Success(0),
        ArchiveOpenError(-1),
        EntryReadError(-2),
        DataCopyError(-3),
        WriteError(-4),
        HasErrors(-5),
        Unknown(1);

        companion object {
            /**
             * Maps a native return code to its entry. Any unlisted code, for example -7, falls
             * back to Unknown, and so does 1 itself.
             */
            fun forErrorCode(errorCode: Int) = Result.entries.find { it.errorCode == errorCode } ?: Result.Unknown
        }
    }
}
