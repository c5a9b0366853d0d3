/*
 * Moves the runtime folder for the installer's current type out of the external RTP directory by
 * copying it into the runtime directory and then deleting the source.
 */
package cyou.alrira.alrira.utilities

import java.io.File

class RtpCopyOldRtpJob(private val installer: RuntimeInstaller) {

    fun run() {
            val dir = File(installer.externalRtpDir + File.separator + installer.runtimeNames[installer.type])
    
            dir.copyRecursively(File(installer.getRuntimeDir()))
            // Runs only after copyRecursively returns; its default error handling throws on
            // failure, so the source tree is kept when the copy fails.
            dir.deleteRecursively()
    }
}
