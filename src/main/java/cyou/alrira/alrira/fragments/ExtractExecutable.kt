/*
 * Unpacks a game executable into gameEntry.folder by trying, in order, zip extraction, EnigmaVB,
 * projector-to-SWF extraction and, for large files, extractCab; each step runs only when the one
 * before it returns false. If the projector step succeeds, the caller's ObjectRef and
 * gameEntry.executable both point at the new .swf, so the caller then uses that file. After this
 * chain, whatever its outcome, an ASAR archive found under the folder is also unpacked there.
 * Nothing happens if the executable does not exist.
 */
package cyou.alrira.alrira.fragments

import android.util.Log
import cyou.alrira.alrira.enigma.EnigmaVB
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref

fun LauncherFragment.extractExecutable(executableFile: Ref.ObjectRef<File?>) {
    // Throws NullPointerException if the reference holds null.
    val ex = executableFile.element!!

    if (ex.exists()) {
        val enigmaVB = EnigmaVB(ex.absolutePath)

        if (FileUtils.extractZip(ex.absolutePath, gameEntry.folder).not()) {
            if (enigmaVB.extract(gameEntry.folder).not()) {
                //Extract as swf if is projector
                val swfFile = gameEntry.folder + "/" + ex.nameWithoutExtension + ".swf"

                if (FileUtils.extractProjector(ex.absolutePath, swfFile)) {
                    executableFile.element = File(swfFile)
                    gameEntry.executable = swfFile
                } else {
                    //Try to extract with 7zip if the file is large enough
                    val fileStream = FileInputStream(ex)

                    // On a freshly opened file stream, available() gives roughly the file size, so
                    // only files above 15728640 bytes (15 MiB) reach extractCab.
                    if (fileStream.available() > 15728640) {
                        try {
                            // 7z failures are logged and swallowed, so the ASAR step still runs.
                            FileUtils.extractCab(ex, File(gameEntry.folder))
                        } catch (e: Exception) {
                            Log.d("AlriRa", "7z error " + Log.getStackTraceString(e))
                        }
                    }
                    fileStream.close()
                }
            }
        }

        //ASAR ARCHIVE
        val gameFolder = gameEntry.folder
        val asarFile = LauncherUtils.findAsarArchive(File(gameFolder))

        Log.d("LauncherFragment", "Asar File: $asarFile")

        if (asarFile != null) {
            try {
                FileUtils.extractAsar(asarFile.absolutePath, gameFolder)
            } catch (e: Exception) {
                Log.d("AlriRa", "Asar error " + Log.getStackTraceString(e))
            }
        }
    }
}
