/*
 * Waits for the installer to allow extraction and makes sure the per-type target folder under
 * rtpDir exists. It then picks a path by matching the file name, ignoring case, against the XP, VX
 * and Ace archive names. The XP file goes straight to extractService. For the VX and Ace zips,
 * zip4j first unpacks their Setup.exe into filesDir, and that executable goes to extractService
 * with the same callback. A name that matches none of the three extracts nothing and never calls
 * the callback.
 */
package cyou.alrira.alrira.utilities

import java.io.File
import java.util.Locale
import net.lingala.zip4j.ZipFile

class RtpExtractRtpJob(private val installer: RuntimeInstaller, private val file : File, private val callback : RuntimeExtractCallback) {
    fun run() {
        // Polls every 100 ms and blocks the calling thread until installer.extracting becomes
        // true.
        while (!installer.extracting) {
            Thread.sleep(100)
        }

        val dir = File(installer.rtpDir + File.separator + installer.runtimeNames[installer.type])

        if (!dir.exists()) {
            dir.mkdirs()
        }

        if (file.name.lowercase(Locale.getDefault()) == installer.xpFileName.lowercase(Locale.getDefault())) {
            if (file.exists() && file.canRead() && file.isFile) {
                // When extractService is null, the safe call does nothing and the callback is
                // never reached.
                installer.extractService?.extract(file, dir, callback)
            }
        } else if (file.name.lowercase(Locale.getDefault()) == installer.vxFileName.lowercase(Locale.getDefault())){
            val zipFile = ZipFile(file)
            // Extraction runs synchronously, so Setup.exe is on disk before the existence check
            // below.
            zipFile.isRunInThread = false

            val exeFile = File(installer.context.filesDir.absolutePath + "/RPGVX_RTP/Setup.exe")

            zipFile.extractFile("RPGVX_RTP/Setup.exe", installer.context.filesDir.absolutePath)

            // If the unpacked entry is not a readable regular file, nothing is extracted.
            if (exeFile.exists() && exeFile.canRead() && exeFile.isFile) {
                installer.extractService?.extract(exeFile, dir, callback)
            }
        } else if (file.name.lowercase(Locale.getDefault()) == installer.aceFileName.lowercase(Locale.getDefault())){
            val zipFile = ZipFile(file)
            zipFile.isRunInThread = false

            val exeFile = File(installer.context.filesDir.absolutePath + "/RTP100/Setup.exe")

            zipFile.extractFile("RTP100/Setup.exe", installer.context.filesDir.absolutePath)
            // Setup-1.bin goes into the same RTP100 folder as Setup.exe before that executable is
            // handed on.
            zipFile.extractFile("RTP100/Setup-1.bin", installer.context.filesDir.absolutePath)

            if (exeFile.exists() && exeFile.canRead() && exeFile.isFile) {
                installer.extractService?.extract(exeFile, dir, callback)
            }
        }
    }
}
