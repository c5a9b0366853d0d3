/*
 * Lists a directory's entries in a RecyclerView, one row per entry, showing a thumbnail for image
 * files and a folder or file icon otherwise. loadEntries runs on the IO dispatcher when the
 * adapter is attached. Each row sends clicks to ItemClickListener2 and long clicks to
 * ItemLongClickListener, which opens showFileMenu and its DialogActionListener.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.textview.MaterialTextView
import cyou.alrira.alrira.R
import dialogs.SafeDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class FileManagerAdapter(val initialPath: String) : RecyclerView.Adapter<SimpleViewHolder>() {

    var currentDirectory: File? = null

    /**
     * Insertion order sets row order: position n shows the value stored under the n-th key, and
     * that value may be null.
     */
    var entries: LinkedHashMap<String, File?> = LinkedHashMap()

    fun showFileMenu(file: File?, context: Context) {
        SafeDialog(context).show {
            listItems(items = when {
                // Directories offer only delete; files and a null entry can also be saved elsewhere.
                file?.isDirectory == true -> listOf(context.resources.getString(R.string.delete))
                else -> listOf(context.resources.getString(R.string.save_location), context.resources.getString(R.string.delete))
            }, selection = DialogActionListener(0, context, file, this@FileManagerAdapter))
        }
    }

    override fun getItemCount() = entries.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Loading runs off the main thread each time the adapter is attached to a RecyclerView.
        CoroutineScope(Dispatchers.IO).launch {
            loadEntries(this@FileManagerAdapter)
        }
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        // The keys are copied to a list on every bind to find the key at this position.
        val entry = entries[entries.keys.toList()[position]]

        val context: Context = holder.itemView.context

        val nameTextView = holder.itemView.findViewById<MaterialTextView>(R.id.simple_item_header_text)
        val iconImageView = holder.itemView.findViewById<AppCompatImageView>(R.id.simple_item_icon)

        nameTextView.text = entry?.name

        // Matched against File.extension, the text after the last dot, case-sensitively: photo.png
        // matches, photo.PNG does not.
        val imageExtensions = listOf("png", "jpg", "jpeg", "ico", "webp", "gif", "bmp")

        // Rows are recycled, so any image request still running for the previous entry is
        // cancelled first.
        iconImageView.dispose()

        if (imageExtensions.contains(entry?.extension)) {
            // DST mode leaves the loaded picture untinted, while SRC_IN below tints the plain
            // icons.
            iconImageView.imageTintMode = PorterDuff.Mode.DST
            iconImageView.load(entry) {
                fallback(R.drawable.ic_insert_drive_file_black_24dp)
                scale(Scale.FILL)
                memoryCachePolicy(CachePolicy.DISABLED)
            }
        } else {
            iconImageView.imageTintMode = PorterDuff.Mode.SRC_IN
            when {
                entry?.isDirectory == true -> {
                    iconImageView.setImageResource(R.drawable.ic_folder_black_24dp)
                }
                else -> {
                    iconImageView.setImageResource(R.drawable.ic_insert_drive_file_black_24dp)
                }
            }
        }

        // Listeners are rebuilt on each bind so they capture this row's entry, not the entry of
        // the row that was recycled.
        holder.itemView.setOnClickListener(ItemClickListener2(0, entry, this@FileManagerAdapter, context))
        holder.itemView.setOnLongClickListener(ItemLongClickListener(this@FileManagerAdapter, context, entry))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SimpleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.simple_item_layout, parent, false))
}
