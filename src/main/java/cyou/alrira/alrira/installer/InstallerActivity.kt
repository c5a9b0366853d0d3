/*
 * Loads the archive named by the launch intent on an IO coroutine, then fills the screen on the UI
 * thread with the icon, name, version, description and an install or update prompt. The install
 * button runs GameInstaller on another IO coroutine, and it only becomes visible after loading
 * succeeds. The public gameArchive and manifest fields are state shared with GameInstaller. They
 * stay null until the loading coroutine sets them, so any install must come after loading.
 * Failures in either coroutine are raised as exceptions handed to a UiErrorHandler.
 */
package cyou.alrira.alrira.installer

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import coil.load
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.UiErrorHandler
import cyou.alrira.alrira.utilities.GameUtils
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import net.lingala.zip4j.ZipFile
import app.AppHelpers
import app.theme.ThemeApplier

/**
 * Shows a .jgp archive's manifest and installs it into <external storage>/AlriRa/games/<manifest id>
 * once the user confirms.
 */
class InstallerActivity : AppCompatActivity() {
    val tag = InstallerActivity::class.java.simpleName

    lateinit var iconView: AppCompatImageView
    lateinit var titleTextView: MaterialTextView
    lateinit var versionTextView: MaterialTextView
    lateinit var descriptionTextView: MaterialTextView
    lateinit var messageTextView: MaterialTextView
    lateinit var installButton: MaterialButton
    lateinit var cancelButton: MaterialButton

    /**
     * Set by the loading coroutine along with its zipFile and manifest, and later used by
     * GameInstaller to extract.
     */
    var gameArchive: ZipExtractor? = null
    var manifest: Manifest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so any theme it sets is in place when
        // the layout inflates.
        ThemeApplier.applyTheme(this, AppHelpers.getSettings().themeConfig, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer)

        iconView = findViewById(R.id.icon_view)
        titleTextView = findViewById(R.id.game_title_textview)
        versionTextView = findViewById(R.id.game_version_textview)
        descriptionTextView = findViewById(R.id.game_description_textview)
        messageTextView = findViewById(R.id.message_textview)
        installButton = findViewById(R.id.install_button)
        cancelButton = findViewById(R.id.cancel_button)

        // Both buttons stay hidden until the manifest has been shown, so install cannot be pressed
        // while manifest is still null.
        installButton.visibility = View.INVISIBLE
        cancelButton.visibility = View.INVISIBLE

        messageTextView.text = resources.getString(R.string.loading_game)

        installButton.setOnClickListener {
            // The same games folder as imported archives, where the runtime plug-ins can read it.
            val gamesDir = File(Environment.getExternalStorageDirectory(), "AlriRa/games")
            // If manifest were null this would make a folder literally named "null".
            val gameFolder = File(gamesDir, "${manifest?.id}")
            val gamePath = gameFolder.absolutePath
            CoroutineScope(Dispatchers.IO).launch(UiErrorHandler(this)) {
                // Rejects any manifest id, such as one with "..", whose canonical folder falls
                // outside gamesDir.
                if (!isInsideFolder(gamesDir, gameFolder)) {
                    throw JGP.ManifestException()
                }
                GameInstaller(this@InstallerActivity, gameFolder, gamePath).run()
            }
        }
        cancelButton.setOnClickListener { finish() }

        // Without a data URI nothing is loaded, and the screen keeps the loading message with no
        // buttons.
        if (intent.data != null) {
            val data = intent.data

            val errorHandler = UiErrorHandler(this)
            CoroutineScope(Dispatchers.IO).launch(errorHandler) {
                this@InstallerActivity.apply {
                    gameArchive = ZipExtractor()
                    val path = GameUtils.getRealPathFromUri(this@InstallerActivity, data)
                    manifest = gameArchive?.let { archive ->
                        if (path == null) {
                            throw Exception()
                        }
                        // Any failure to open the path as a zip4j ZipFile, or a file that zip4j
                        // reports as invalid, becomes InvalidJGPException.
                        val zipFile = try {
                            ZipFile(path).also { archive.zipFile = it }
                        } catch (e: Exception) {
                            throw JGP.InvalidJGPException()
                        }
                        if (!zipFile.isValidZipFile) {
                            throw JGP.InvalidJGPException()
                        }
                        // Read and parse manifest.json from the archive
                        val parsedManifest = try {
                            // Any failure to find, read or decode manifest.json is logged and
                            // turned into ManifestException. Under the default Json settings that
                            // includes missing required fields and unknown keys.
                            val header = archive.zipFile?.getFileHeader("manifest.json")
                            val json = archive.zipFile?.getInputStream(header)?.bufferedReader()?.use { it.readText() }
                            Json.decodeFromString(Manifest.serializer().nullable, json ?: "")
                                .also { archive.manifest = it }
                        } catch (e: Exception) {
                            Log.d("JPG", Log.getStackTraceString(e))
                            throw JGP.ManifestException()
                        }
                        // The nullable serializer turns a JSON null into null, which is rejected
                        // here too.
                        parsedManifest ?: throw JGP.ManifestException()
                    }
                    // Null whenever the archive, zip or icon entry is missing, in which case the
                    // image view is loaded with null.
                    val imageBitmap = gameArchive?.let { archive ->
                        archive.zipFile?.let { zip ->
                            zip.getFileHeader(archive.manifest?.icon)?.let { header ->
                                archive.zipFile?.getInputStream(header)?.use { BitmapFactory.decodeStream(it) }
                            }
                        }
                    }

                    val key = manifest?.id

                    // Decides only the wording here, since GameInstaller overwrites the same key
                    // either way.
                    val existsOnMap = AppHelpers.getGameMap().map.containsKey(key)

                    // Switch to ui thread
                    runOnUiThread {
                        iconView.load(imageBitmap) {
                            scale(Scale.FILL)
                            crossfade(false)
                            // Corner radius from the _6sdp dimension, 0 if it cannot be resolved
                            var cornerRadius = 0
                            try {
                                // The dimension id is read by reflection from a static field, so
                                // the object passed to getInt is ignored. Any failure leaves
                                // cornerRadius at 0, which gives square corners.
                                val dimenField = R.dimen::class.java.getDeclaredField("_6sdp")
                                val dimenId = dimenField.getInt(dimenField)
                                cornerRadius = AlriRa.applicationContext.resources.getDimension(dimenId).roundToInt()
                            } catch (e: Exception) {
                            }
                            transformations(RoundedCornersTransformation(cornerRadius.toFloat()))
                        }

                        titleTextView.text = manifest?.name
                        versionTextView.text = manifest?.version
                        // This shows at most the first 320 characters: a 500-character description
                        // is cut to 320, a 100-character one is shown whole, and a null
                        // description leaves the text null.
                        descriptionTextView.text =
                            manifest?.description?.substring(
                                0, min(
                                    manifest?.description?.length ?: 0,
                                    MANIFEST_DESCRIPTION_LENGTH
                                )
                            )
                        messageTextView.text = if (existsOnMap)
                            resources.getString(R.string.exists_game, manifest?.name)
                        else
                            resources.getString(R.string.install_prompt, manifest?.name)

                        installButton.text = if (existsOnMap)
                            resources.getString(R.string.update)
                        else
                            resources.getString(R.string.install)

                        installButton.visibility = View.VISIBLE
                        cancelButton.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun isInsideFolder(base: File, file: File): Boolean {
        // The trailing separator stops a sibling such as /x/games2 from matching /x/games. It also
        // means gamesDir itself does not count as inside.
        val basePath = base.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    /**
     * Back does nothing here, so the cancel or OK button is the only way out. That button is
     * hidden during extraction, so the user cannot leave until it finishes or fails.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back navigation is ignored on this screen
    }

    companion object {
        /**
         * Maximum number of description characters shown on screen.
         */
        private const val MANIFEST_DESCRIPTION_LENGTH = 320
    }
}
