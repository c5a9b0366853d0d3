package cyou.alrira.alrira.fragments

import android.util.Log
import cyou.alrira.alrira.enigma.EnigmaVB
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref

/**
 * Extract the imported game file into the game folder, trying zip, Enigma Virtual Box,
 * Flash projector and 7z in turn, then any ASAR archive found in the folder.
 */
internal fun LauncherFragment.extractGameArchive(
    gameF: Ref.ObjectRef<File>,
    gameFolder: String?,
) {
    // Extract Files
    // EnigmaVB extract
    val enigmaVB = EnigmaVB(gameF.element.absolutePath)
    // Formats are tried in order; because && short-circuits, Enigma runs only when zip extraction
    // returns false.
    if (
        !FileUtils.extractZip(gameF.element.absolutePath, gameFolder!!) &&
        !enigmaVB.extract(gameFolder)
    ) {
        val newGameFile =
            gameEntry.folder + "/" + gameF.element.nameWithoutExtension + ".swf"
        // Reached only when neither zip nor Enigma succeeded.
        if (!FileUtils.extractProjector(gameF.element.absolutePath, newGameFile)) {
            // Only attempt to extract 7z if over 15 MB
            val fis = FileInputStream(gameF.element)
            // available() stands in for the file size here; files of 15 MB (15728640 bytes) or
            // less skip 7z.
            if (fis.available() > 15 * 1024 * 1024) {
                try {
                    FileUtils.extractCab(gameF.element, File(gameEntry.folder))
                } catch (e: Exception) {
                    Log.d("AlriRa", "7z error " + Log.getStackTraceString(e))
                }
            }
            fis.close()
        } else {
            // A successful projector extraction makes the .swf both the game file and the
            // executable.
            gameF.element = File(newGameFile)
            gameEntry.executable = newGameFile
        }
    }
    // ASAR Extract
    val asarFile = LauncherUtils.findAsarArchive(File(gameFolder))
    Log.d("LauncherFragment", "Asar File: ${asarFile}")
    try {
        asarFile?.let {
            FileUtils.extractAsar(it.absolutePath, gameFolder)
        }
    } catch (e: Exception) {
        Log.d("AlriRa", "Asar error " + Log.getStackTraceString(e))
    }
}
