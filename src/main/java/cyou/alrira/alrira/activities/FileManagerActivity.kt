/*
 * Browses directories in a RecyclerView through FileManagerAdapter, starting at the gameFolder
 * given as an intent extra. A JoiFile is created for this activity, published on AlriRa and sent
 * every activity result. Back moves the adapter to the parent directory and reloads it.
 * copyDocumentToCurrentDir copies a document URI into the adapter's current directory and then, on
 * the UI thread, either refreshes the list or shows an error, dismissing the progress dialog in
 * both cases.
 */
package cyou.alrira.alrira.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.FileManagerAdapter
import cyou.alrira.alrira.adapters.loadEntries
import cyou.alrira.alrira.file.JoiFile
import dialogs.SafeDialog
import java.io.File
import java.util.Locale
import app.theme.ThemeApplier

class FileManagerActivity: AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var fileListView: RecyclerView
    /**
     * Stays null when the intent has no gameFolder extra; back then does nothing, and the list has
     * no adapter.
     */
    var fileAdapter: FileManagerAdapter? = null
    lateinit var joiFile: JoiFile
    var gameFolder = ""


    /**
     * JoiFile sees the result first, before the superclass handles it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        joiFile.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * super.onBackPressed is never called, so back never closes this activity; at initialPath it
     * does nothing at all.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        val adapter = fileAdapter
        if (adapter != null) {
            val path = adapter.currentDirectory?.absolutePath
            // Exact string match against initialPath; a path differing only by a trailing slash does
            // not count as root.
            if (adapter.currentDirectory != null && path != null && path.contentEquals(adapter.initialPath)) {
                return
            }
            // At the root of the storage the parent is null, and the listing starts again from the
            // game folder.
            adapter.currentDirectory = adapter.currentDirectory?.parentFile
            loadEntries(adapter)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        val currentLanguage: String = Resources.getSystem().configuration.locale.language
        val locale = Locale(currentLanguage)

        val config = Configuration(resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        ThemeApplier.applyTheme(this, AlriRa.settings.themeConfig, false)

        // Created before super.onCreate and published through AlriRa.joiFile for use outside this
        // activity.
        joiFile = JoiFile(this)
        AlriRa.joiFile = joiFile
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_manager)

        toolbar = findViewById(R.id.toolbar_file_manager)
        fileListView = findViewById(R.id.file_list)
		// Without the extra, no layout manager or adapter is attached and the list stays empty.
		if(intent != null && intent.hasExtra("gameFolder")) {
			val folder = intent.getStringExtra("gameFolder")
			// A null extra becomes "", giving the adapter an empty starting folder.
			gameFolder = if (folder != null) folder else ""
			val layoutManager = LinearLayoutManager(this)
			layoutManager.orientation = RecyclerView.VERTICAL
			fileListView.layoutManager = layoutManager
			fileAdapter = FileManagerAdapter(gameFolder)
			fileListView.adapter = fileAdapter
		}
        toolbar.setOnMenuItemClickListener(ActivityResultHandler(this, 2))
    }

    /**
     * Uses runOnUiThread for the UI work, so it can be called from a background thread. The !!
     * throws if DocumentFile cannot wrap the URI.
     */
    fun copyDocumentToCurrentDir(uri: Uri, progDialog: MaterialDialog) {
        val sefUri = DocumentFile.fromSingleUri(this, uri)!!
        // The path is the current directory plus the document's display name, e.g.
        // /storage/games/demo and save.dat give /storage/games/demo/save.dat.
        val destFile = File("${fileAdapter?.currentDirectory?.absolutePath}/${sefUri.name}")

        // Any exception from the copy is caught and shown as the copy error dialog rather than
        // propagated.
        try {
			joiFile.copyFile(sefUri, destFile)
            runOnUiThread(refreshAndDismiss(progDialog))
        } catch (e: Exception) {
            runOnUiThread(showCopyError(progDialog))
        }
    }

    private fun refreshAndDismiss(dialog: MaterialDialog) = Runnable {
        // Listed again, so the copied document shows.
        fileAdapter?.let { loadEntries(it) }
        dialog.dismiss()
    }

    /**
     * The progress dialog is closed first so the error dialog is not hidden behind it. The OK
     * button only dismisses it.
     */
    private fun showCopyError(dialog: MaterialDialog) = Runnable {
        dialog.dismiss()
        val b = SafeDialog(this)
        b.message(R.string.copy_error)
        b.positiveButton(R.string.okay_button) { it.dismiss() }
        b.show()
    }
}
