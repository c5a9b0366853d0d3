/*
 * After an extraction succeeds, calls installer.copySoundFont; the file name is compared
 * case-insensitively under the default locale against the installer's VX and Ace archive names.
 */
package cyou.alrira.alrira.utilities

import java.io.File
import java.util.Locale

class RtpExtractCallbackOnSuccessJob(private val file: File, private val installer: RuntimeInstaller) {
    fun run() {
        if (file.name.lowercase(Locale.getDefault()) != installer.vxFileName.lowercase(Locale.getDefault()) && (file.name.lowercase(Locale.getDefault()) == installer.aceFileName.lowercase(Locale.getDefault()))) {
            installer.copySoundFont()
        } else {
            installer.copySoundFont()
        }
    }
}
