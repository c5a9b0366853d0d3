/*
 * Sets up a game from the archive named by the fragment's tempIcon and tempId. It checks free
 * space, lists the archive's entries, picks an engine type by matching entry names against the
 * configured engine markers, and extracts into a new folder under external storage. It then fills
 * a fresh SimpleGameEntry on the fragment and shows the entry dialog. The archive work runs in the
 * caller's coroutine context, and every UI change goes through fragment.postOnMainThread. Each
 * failure dismisses the dialog held in the shared Ref, shows a message dialog and returns, so no
 * game entry is built.
 */
package cyou.alrira.alrira.fragments

import android.os.Environment
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textview.MaterialTextView
import app.AppHelpers
import cyou.alrira.alrira.joidec.JoiDec
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.TypeSignature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import java.io.File
import java.util.UUID

    /**
     * The progress dialog is read through a Ref each time it is dismissed, so whatever dialog the
     * Ref holds at that moment is the one closed.
     */
    internal class ProcessArchiveCoroutine(
        private val fragment: LauncherFragment,
        private val progressDialog: Ref.ObjectRef<MaterialDialog>,
        private val progressBar: LinearProgressIndicator,
        private val progressText: MaterialTextView
    ) {
        suspend operator fun invoke() {
            // Nothing is listed, created or extracted unless the size JoiDec reports for this
            // archive is free.
            if (!FileUtils.hasEnoughFreeSpace(JoiDec.getRequiredSize(fragment.tempIcon, fragment.tempId))) {
                fragment.postOnMainThread {
                    progressDialog.element.dismiss()
                    val dialog = MaterialDialog(fragment.requireContext())
                    dialog.message(2131886428)
                    dialog.positiveButton(2131886608)
                    dialog.show()
                }
                return
            }

            val files = JoiDec.listFiles(fragment.tempIcon, fragment.tempId)
            if (files.isEmpty()) {
                fragment.postOnMainThread {
                    progressDialog.element.dismiss()
                    val dialog = MaterialDialog(fragment.requireContext())
                    dialog.title(2131886326)
                    dialog.message(2131886296)
                    dialog.positiveButton(2131886608)
                    dialog.show()
                }
                return
            }

            // Holds each entry name with its listing index; the extraction progress text counts
            // against its size.
            val filesCount = ArrayList<Pair<String, Int>>()

            // Stays blank through the listing loop and detection, so every entry is tested against
            // the markers. Only the .exe scan after extraction fills it.
            var gameExecutable: String = ""

            // Archive path prefix in front of the detected engine marker
            var rootPath = ""

            // Switches the bar to a determinate 0 to 100 range before the loop posts per-entry
            // values.
            fragment.postOnMainThread {
                progressBar.isIndeterminate = false
                progressBar.progress = 0
                progressBar.max = 100
            }
            val signaturesFound: MutableMap<String, TypeSignature> = mutableMapOf()

            for ((index, file) in files.withIndex()) {
                fragment.postOnMainThread {
                    progressText.text = progressText.context.resources.getString(2131886294, index, files.size)
                    // For example, index 1 of 3 entries gives 1/3*100, rounded to 33. The last
                    // index is size minus 1, so this loop never posts 100.
                    progressBar.progress = (index.toFloat() / files.size * 100).roundToInt()
                }

                if (gameExecutable.isBlank()) {
                    // The marker's regex field is compared as a literal suffix of the lowercased
                    // entry name, not as a pattern. The map key keeps the original name, and if
                    // several markers match one entry, the last one overwrites the earlier ones.
                    AppHelpers.getConfigStore().engineMarkers.forEach { signature ->
                        if (file.lowercase().endsWith(signature.regex)) {
                            signaturesFound[file] = signature
                            Log.d("JoiDec", "Found $signature")
                        }
                    }
                }

                filesCount.add(Pair(file, index))
            }

            // No matches yield an empty map, which becomes null and then the empty string, so the
            // blank-type dialog below is shown.
            val type = signaturesFound
                .ifEmpty { null }
                ?.let { signatures ->
                    if (gameExecutable.isBlank()) {
                        var highestPriority: Pair<String, TypeSignature>? = null
                        signatures.entries.forEach {
                            val priority = it.value.priority
                            // The strict greater-than keeps the first entry among equal
                            // priorities. The map from mutableMapOf iterates in insertion order,
                            // which is listing order.
                            if (highestPriority == null || priority > highestPriority!!.second.priority) {
                                highestPriority = Pair(it.key, it.value)
                            }
                        }
                        highestPriority?.let { hp ->
                            val type = hp.second.type
                            // Strips the marker suffix from the matched entry. For example,
                            // "mygame/www/index.html" with marker "www/index.html" leaves rootPath
                            // "mygame/".
                            rootPath = hp.first.substring(0, hp.first.length - hp.second.regex.length)
                            Log.d("JoiDec", "Detected type as $type Regex: ${hp.second.regex}")
                            type
                        }
                    } else null
                } ?: ""

            if (type.isBlank()) {
                fragment.postOnMainThread {
                    progressDialog.element.dismiss()
                    val dialog = MaterialDialog(fragment.requireContext())
                    dialog.title(2131886326)
                    dialog.message(2131886295)
                    dialog.positiveButton(2131886608)
                    dialog.show()
                }
                return
            }

            val basePath = Environment.getExternalStorageDirectory().absolutePath
            // A UUID without dashes has 32 hex characters; the first 12 name the game folder.
            val gameId = UUID.randomUUID().toString().replace("-", "").substring(0, 12)
            val outputPath = "$basePath/AlriRa/games/$gameId"

            val folder = File(outputPath)

            // The result of mkdirs is not checked; extraction then writes into this path.
            if (!folder.exists()) {
                folder.mkdirs()
            }

            // The extraction gets the cache directory with a trailing separator and the detected
            // rootPath. Its listener receives the same listing and filesCount that the loop above
            // built.
            val resultValue = JoiDec.extract(
                fragment.tempIcon,
                outputPath,
                "${fragment.requireActivity().cacheDir.absolutePath}/",
                fragment.tempId,
                rootPath,
                ArchiveProgressListener(fragment, progressBar, files, progressText, filesCount)
            )

            fragment.postOnMainThread { progressBar.isIndeterminate = true }

            // Both Success and HasErrors go on to build the entry. Any other result removes the
            // partly written output folder.
            if (resultValue != JoiDec.Result.Success && resultValue != JoiDec.Result.HasErrors) {
                folder.deleteRecursively()
                fragment.postOnMainThread {
                    progressDialog.element.dismiss()
                    val dialog = MaterialDialog(fragment.requireContext())
                    dialog.title(2131886326)
                    dialog.message(2131886296)
                    dialog.positiveButton(2131886608) {
                        // The cache is cleared only when the button is pressed. The clearing runs
                        // in a new IO scope that is not tied to the fragment's lifecycle.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                fragment.requireActivity().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    dialog.show()
                }
                return
            }

            if (gameExecutable.isBlank()) {
                // Only the top level of the output folder is scanned; a null listing counts as
                // empty. If several .exe files exist, the last one in listing order wins.
                for (file in File(outputPath).listFiles() ?: emptyArray()) {
                    val fileExtension = file.extension.lowercase()
                    if (fileExtension.contentEquals("exe")) {
                        gameExecutable = file.absolutePath
                    }
                }
            }

            fragment.gameEntry = SimpleGameEntry()
            fragment.gameEntry.apply {
                // With no .exe found, the entry points to Game.exe at the output root even if that
                // file does not exist.
                executable = gameExecutable.ifBlank { "$outputPath/Game.exe" }

                try {
                    val gameExecFile = File(executable)
                    val configIni =
                        File("${gameExecFile.parent}${File.separator}${gameExecFile.nameWithoutExtension}.ini")
                    val systemJson = File("${gameExecFile.parent}${File.separator}www/data/System.json")
                    val systemJson2 = File("${gameExecFile.parent}${File.separator}data/System.json")
                    val renpyOptions = File("${gameExecFile.parent}${File.separator}game/options.rpy")
                    val kirikiriConfig = File("${gameExecFile.parent}${File.separator}data/system/Config.tjs")

                    // The title comes from the first of these files that exists, all relative to
                    // the executable's folder. If none exists, the folder's name is used, and the
                    // result is trimmed.
                    fragment.gameEntry.title = when {
                        configIni.exists() -> FileUtils.readGameTitle(configIni) ?: ""
                        systemJson.exists() -> FileUtils.readGameTitle(systemJson) ?: ""
                        systemJson2.exists() -> FileUtils.readGameTitle(systemJson2) ?: ""
                        renpyOptions.exists() -> FileUtils.readGameTitle(renpyOptions) ?: ""
                        kirikiriConfig.exists() -> FileUtils.readGameTitle(kirikiriConfig) ?: ""
                        else -> gameExecFile.parentFile.name ?: ""
                    }.trim()
                } catch (e: Exception) {
                    // On failure the title keeps whatever default SimpleGameEntry gives it, and
                    // setup continues.
                    Log.d("Warning", Log.getStackTraceString(e))
                }

                // The entry's folder is the executable's parent, so it can lie below outputPath.
                this.folder = File(executable).parent ?: outputPath
                // An empty string is stored when no icon is found next to the executable.
                icon = FileUtils.findGameIcon(File(executable))?.absolutePath ?: ""
            }

            Log.d("SimpleGameEntry", fragment.gameEntry.toString())

            // The progress dialog is dismissed before the entry dialog opens, in the same posted
            // block.
            fragment.postOnMainThread {
                progressDialog.element.dismiss()
                fragment.showGameEntryDialog(fragment.requireContext())
            }
        }
    }
