/*
 * Passes straight through to installer.copySoundFont, with no checks of its own.
 */
package cyou.alrira.alrira.utilities

class RtpExtractSoundFontJob(private val installer: RuntimeInstaller) {
    fun run() {
        installer.copySoundFont()
    }
}
