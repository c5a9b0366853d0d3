package cyou.alrira.alrira.utilities

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R

/**
 * The GameUtils members that the screens call and no other class has. Its other names meet
 * elsewhere: logMessage and updateLog are LogUtils.logMessage, logToFile is LogUtils.logToFile,
 * loadBanner is AdUtils.loadBanner.
 */
object GameUtils {

    /**
     * Each entry's distance from the query (see SearchUtils.similarity), closest first.
     */
    fun fuzzySearch(query: String, entries: List<GameEntry>): Map<GameEntry, Double> {
        val scores = HashMap<GameEntry, Any?>()
        val score = ConsumerAdapter(MultiModeCallback(2, query, scores))
        entries.forEach { score.accept(it) }
        return scores.entries.sortedWith(SortingComparator(0)).associate { it.key to (it.value as Double) }
    }


    /**
     * The file path behind a file:// uri or a content:// uri: a document or folder of shared
     * storage (primary:Games/x is <external storage>/Games/x, another volume /storage/<volume>/x),
     * or what a provider gives in its _data column. Null when the uri names no file.
     */
    fun getRealPathFromUri(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (uri.authority == "com.android.externalstorage.documents") {
            val id = uri.lastPathSegment ?: return null
            val volume = id.substringBefore(':')
            val path = id.substringAfter(':', "")
            val root = if (volume.equals("primary", true)) Environment.getExternalStorageDirectory().path else "/storage/$volume"
            return if (path.isEmpty()) root else "$root/$path"
        }
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** On leanback a layout that takes focus shows it: the rounded header background, swapped on focus. */
    fun applyLayoutFocusStyle(layout: View) {
        if (AlriRa.isLeanback) {
            layout.setBackgroundResource(R.drawable.rounded_corners_focused)
            layout.onFocusChangeListener = FocusBackgroundListener(0)
        }
    }

    /** On leanback a button or other view swaps its background as it gains and loses focus. */
    fun applyViewFocusStyle(view: View) {
        if (AlriRa.isLeanback) {
            view.onFocusChangeListener = FocusBackgroundListener(1)
        }
    }
}
