/*
 * Runs one of three deferred jobs chosen by kind, casting the untyped owner, input and extra
 * fields to the types that job expects, so a kind paired with the wrong values fails with
 * ClassCastException inside invoke. Kind 0 picks a local-server URL for an HTMLActivity's game
 * from its type and the files on disk, logs it and loads it into the activity's web view. Kind 1
 * runs a certificate list and hostname through the CertValidator's chain cleaner when one is set
 * and returns X509Certificate values. Any other kind does the same with the peer URL's host and
 * the holder's certificates.
 */
package cyou.alrira.alrira.html

import cyou.alrira.alrira.utilities.GameUtils
import functions.ResultSupplier
import java.io.File
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import kotlin.jvm.internal.Ref
import kotlin.text.x
import tls.CertHostInfo
import tls.CertValidator
import tls.CertificateHolder

/**
 * Deferred task: loads the game's start page into the web view of an [HTMLActivity],
 * or passes a certificate chain through the validator's chain cleaner.
 */
class GameUrlTask(
    @JvmField val kind: Int,
    @JvmField val owner: Any,
    @JvmField val input: Any,
    @JvmField val extra: Any,
) : ResultSupplier {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val self = owner as HTMLActivity
                val executable = input as File
                val urlref = extra as Ref.ObjectRef<String>

                // This is the fallback when no check below matches, and an 'rpgmmz' game always
                // keeps it.
                var gameUri = "http://127.0.0.1:4263/index.html"

                // An 'rpgmmv' game switches to the www subfolder only when www/index.html exists
                // under the executable's path.
                if (self.gameType.contentEquals("rpgmmv")) {
                    val www = File(executable.absolutePath + "/www/index.html")

                    if (www.exists()) {
                        gameUri = "http://127.0.0.1:4263/www/index.html"
                    }
                } else if (!self.gameType.contentEquals("rpgmmz")) {
                    // For any other type the first matching check wins: the ref taken as an
                    // existing path and rewritten by x.K against the game folder, then the ref
                    // taken as relative to the game folder, then an index.html resolved through
                    // GamePaths.PathUtils.
                    if (File(urlref.element).exists()) {
                        gameUri = "http://127.0.0.1:4263/" + x.K(urlref.element, self.game.folder + "/", "")
                    } else if (File(self.game.folder + File.separator + urlref.element).exists()) {
                        gameUri = "http://127.0.0.1:4263/" + urlref.element
                    } else if (File(GamePaths.PathUtils.resolve(self.game, StringBuilder(), "/index.html")).exists()) {
                        gameUri = "http://127.0.0.1:4263/index.html"
                    }
                }



                GameUtils.logToFile(self.logfile, "Executable File URI = $gameUri");

                File(gameUri).name

                val useIndex = self.gameType.contentEquals("rpgmmv")

                if (useIndex) {
                    self.webview.loadUrl(gameUri)
                } else {
                    self.webview.loadUrl(gameUri)
                }
                return Unit
            }

            1 -> {
                val typedChain = owner as CertValidator
                val extensions = input as MutableList<Certificate>
                val hostname = extra as String
                val cleaner = typedChain.chainCleaner
                // With no cleaner the list is returned unchanged, and the cast in map throws if
                // any entry is not an X509Certificate.
                val cleaned = if (cleaner != null) cleaner.f(hostname, extensions) else extensions
                return cleaned.map { it as X509Certificate }
            }

            else -> {
                val typedChain = owner as CertValidator
                val certificates = input as CertificateHolder
                val typedPeerInfo = extra as CertHostInfo
                return typedChain.chainCleaner!!.f(typedPeerInfo.url.host, certificates.certificates())
            }
        }
    }
}
