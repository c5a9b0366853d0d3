/*
 * Runs the launcher's game list. It keeps the full set of games in origList and the shown subset
 * in visibleGames, binds each shown game to a row, and opens the per-game menu, edit, delete and
 * info dialogs. Changes to games are written through GameMapLoader or GameMap and set
 * AlriRa.gameMap, and origList is then rebuilt from that map. The filter and sort methods refill
 * visibleGames from origList or the stored map, then call notifyDataSetChanged. Button and item
 * clicks are handed to listener objects that receive this adapter, the holder and shared value
 * boxes.
 */
package cyou.alrira.alrira.adapters

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.customListAdapter
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

import cyou.alrira.commons.models.Game
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.fragments.LauncherFragment
import cyou.alrira.alrira.models.GameMap
import cyou.alrira.alrira.models.GameMapLoader
import cyou.alrira.alrira.models.GameMenuItem
import cyou.alrira.alrira.models.save
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.utilities.LogUtils
import cyou.alrira.commons.models.getStringSetting

import app.AppHelpers

import java.io.File
import java.util.Locale

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import dialogs.SafeDialog
import ui.TintTransformation

/**
 * An adapter to populate the recyclerview on the library/home screen.
 */
class GameListAdapter(
  val visibleGames: MutableList<Game>,
  origList: ArrayList<Game>,
  integer: Int?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var selectedPosition = 0
    /**
     * When non-blank, only games whose parentGame equals this value are shown. When null or blank,
     * only games with no parentGame are shown.
     */
    var parentFilter: String? = null
    /**
     * Holds the very list passed to the constructor, not a copy, so the caller sees every clear
     * and refill done here.
     */
    val origList: MutableList<Game> = origList
    /**
     * Read when a holder is created and when a row is bound. A holder keeps the layout it was
     * first inflated with, so a change only reaches rows whose holders are created afterwards.
     */
    var layoutMode: LauncherFragment.LayoutMode = LauncherFragment.LayoutMode.GridSmall
    var animationEnabled = true
    /**
     * Starts at -1, so the row at position 0 is the first one that can animate.
     */
    var lastAnimatedPosition = -1
    val rgssEngines = listOf("rpgmxp", "rpgmvx", "rpgmvxace", "mkxp-z")
    /**
     * These names are matched against the lowercased last path segment with endsWith in
     * showDeleteDialog. So "/sdcard/Download" matches "download", and "/sdcard/MyGames" also
     * matches, because "mygames" ends with "games".
     */
    val reservedFolderNames = listOf(
        "alarms",
        "android",
        "dcim",
        "documents",
        "download",
        "games",
        "alrira",
        "movies",
        "notifications",
        "pictures",
        "podcasts",
        "recordings",
        "ringtones",
        "subtitles"
    )
    
    var query = ""

    // The dimension is looked up by name; without it the icons are not rounded.
    val cornerRadius: Float = try {
        // The field is static, so the argument passed to getInt is not used to read it.
        val field = R.dimen::class.java.getDeclaredField("_3sdp")
        val resourceId = field.getInt(field)
        // The pixel size is rounded to a whole number before use, so 7.5 becomes 8f.
        AlriRa.applicationContext.resources.getDimension(resourceId).roundToInt().toFloat()
    } catch (e: Exception) {
        0f
    }

    /**
     * The map is reloaded from storage instead of taken from AlriRa.gameMap. Removing an id that
     * is absent still saves. origList is rebuilt, but visibleGames and the view are not touched,
     * so the caller must refilter and notify.
     */
    fun removeGame(game: Game) {
        val map = GameMapLoader.load()
        map.map.remove(game.id)
        map.save()
        AlriRa.gameMap = map
        // The map is already saved and published before this block runs. If rebuilding origList
        // fails, storage and AlriRa.gameMap stay updated, and the exception is logged and then
        // rethrown to the caller.
        try {
            origList.clear()
            // origList now follows the map's iteration order, not the order the list had before.
            origList.addAll(map.map.values)
        } catch (e: Exception) {
            LogUtils.logMessage("Error: " + Log.getStackTraceString(e))
            throw e
        }
    }

    fun clearParentFilter() {
        // Does nothing when no filter is set, so the list is not needlessly redrawn.
        if (!parentFilter.isNullOrBlank()) {
            parentFilter = null
            visibleGames.clear()
            // The top-level games come back in origList order, and any sort chosen earlier is not
            // applied again here.
            visibleGames.addAll(origList.filter { it.parentGame.isNullOrBlank() })
            notifyDataSetChanged()
        }
    }

    fun applyParentFilter() {
        visibleGames.clear()
        if (!parentFilter.isNullOrBlank()) {
            // The match is exact and case-sensitive: with parentFilter "abc", a game with
            // parentGame "ABC" is left out.
            visibleGames.addAll(0, origList.filter {
                val parentGame = it.parentGame
                parentGame != null && parentFilter.equals(parentGame)
            })
        } else {
            visibleGames.addAll(0, origList.filter { it.parentGame.isNullOrBlank() })
        }
        notifyDataSetChanged()
    }

    /**
     * Adds or replaces by id, so saving a game whose id already exists overwrites that entry. As
     * in removeGame, visibleGames and the view are left for the caller to refresh.
     */
    fun saveGame(game: Game) {
        val map = GameMapLoader.load()
        LogUtils.logMessage("Savinng$game")
        map.map[game.id] = game
        map.save()
        AlriRa.gameMap = map
        try {
            origList.clear()
            origList.addAll(map.map.values)
        } catch (e: Exception) {
            LogUtils.logMessage("Error: " + Log.getStackTraceString(e))
            throw e
        }
    }

    fun saveGames() {
        // The shown games are placed first so that the shown order decides each id's position in
        // the LinkedHashMap. A later entry with the same id replaces the value but keeps the
        // position. For example, visible [B, A] and origList [A, B, C] combine to [B, A, A, B, C],
        // which gives the order B, A, C.
        origList.addAll(0, visibleGames)
        val map = LinkedHashMap<String, Game>()
        for (game in origList) {
            map[game.id] = game
        }
        // origList then holds each game once again, in the saved order.
        origList.clear()
        origList.addAll(map.values)
        AlriRa.gameMap = GameMap(map)
        // Unlike saveGame, the write to storage is handed to AppHelpers.scheduleGameMapSave
        // instead of being done here.
        AppHelpers.scheduleGameMapSave()
        notifyDataSetChanged()
    }

    fun showDeleteDialog(holder: AdapterItemViewHolder, game: Game) {
        val context = holder.itemView.context
        // The progress dialog cannot be cancelled by the user and is only built here. It is passed
        // on to GameDeleteAction.
        val progressDialog = SafeDialog(context).cancelable(false).customView(2131492948)
        progressDialog.getCustomView().findViewById<LinearProgressIndicator>(2131296549).isIndeterminate = true
        progressDialog.getCustomView().findViewById<TextView>(2131296550).text = context.getText(2131886287)

        val dialog = SafeDialog(context)
        dialog.message(text = context.getString(2131886675, game.title))
        val file = File(game.folder)
        // A null scoped value counts as unscoped.
        val unscoped = game.scoped != true
        val absolutePath = file.absolutePath
        // Offering to delete the folder is skipped for well-known system folders.
        val isReserved = reservedFolderNames.any {
            absolutePath.lowercase(Locale.ROOT).substringAfterLast("/").endsWith(it)
        }
        // The checkbox is offered only for unscoped games whose folder is not in
        // reservedFolderNames. For any other game, the dialog only confirms the removal.
        if (unscoped and !isReserved) {
            dialog.checkBoxPrompt(
                text = context.resources.getString(2131886284, file.name),
                onToggle = PromptCheckListener
            )
        }
        // The actual work of the positive button is done by GameDeleteAction, which receives both
        // dialogs' context, the progress dialog, the game, its folder, this adapter and the
        // holder.
        dialog.positiveButton(2131886820, click = GameDeleteAction(progressDialog, game, file, this, context, holder))
        dialog.negativeButton(2131886596, click = NoOpDialogAction(10))
        dialog.show()
    }

    override fun getItemCount(): Int = visibleGames.size

    fun showEditDialog(holder: AdapterItemViewHolder, game: Game) {
        val context = holder.itemView.context
        val dialog = SafeDialog(context).customView(2131492944)
        val customView = dialog.getCustomView()
        val titleLayout = customView.findViewById<TextInputLayout>(2131296835)
        val versionLayout = customView.findViewById<TextInputLayout>(2131296837)
        val iconButton = customView.findViewById<MaterialButton>(2131296828)
        val iconName = customView.findViewById<TextView>(2131296831)
        val iconPreview = customView.findViewById<ImageView>(2131296830)
        val typeButton = customView.findViewById<Button>(2131296826)
        val saveButton = customView.findViewById<MaterialButton>(2131296833)

        // Each value is boxed in a Ref so the listener objects below can change it after the
        // dialog opens. SaveGameClickListener then reads the latest title, version, icon and type
        // from the same boxes.
        val title = Ref.ObjectRef<String?>()
        title.element = game.title
        val version = Ref.ObjectRef<String?>()
        version.element = game.version
        val icon = Ref.ObjectRef<String>()
        // A null or blank icon falls back to a string resource, so the icon box never starts out
        // null.
        icon.element = if (!game.icon.isNullOrBlank()) game.icon!! else context.getString(2131886319)
        val type = Ref.ObjectRef<String>()
        type.element = game.type

        // Each field is cleared before the game's value is appended, so a reused layout cannot
        // keep stale text.
        titleLayout.editText?.text?.clear()
        titleLayout.editText?.text?.append(title.element)
        versionLayout.editText?.text?.clear()
        versionLayout.editText?.text?.append(version.element)

        val iconPath = icon.element
        // A URL has no local file name to show, so a fixed name is displayed for it. A local path
        // shows its last segment; for example, "/x/y/cover.png" shows "cover.png".
        iconName.text = if (iconPath != null && iconPath.startsWith("http")) {
            "icon.webp"
        } else {
            File(icon.element).name
        }

        // The preview is loaded only for the game's own icon, never for the fallback string.
        // Remote icons are parsed as a Uri and local ones wrapped with Uri.fromFile.
        if (!game.icon.isNullOrBlank()) {
            iconPreview.load(if (game.icon!!.startsWith("http")) Uri.parse(game.icon!!) else Uri.fromFile(File(game.icon!!))) {
                memoryCachePolicy(CachePolicy.ENABLED)
                crossfade(false)
                transformations(RoundedCornersTransformation(cornerRadius))
                scale(Scale.FILL)
            }
        }

        val engineNames = AppHelpers.getConfigStore().engineNames
        // A type that has no entry in engineNames yields null, and the button then shows no text.
        typeButton.text = engineNames[game.type]
        // Two EditDialogClickListener constructors are used. The type one gets the engine names,
        // the type box and the button to relabel. The icon one gets the icon box, the name view
        // and the preview.
        typeButton.setOnClickListener(EditDialogClickListener(context, engineNames, game, type, typeButton))
        iconButton.setOnClickListener(EditDialogClickListener(context, game, icon, iconName, iconPreview))
        saveButton.setOnClickListener(
            SaveGameClickListener(
                title, titleLayout, version, versionLayout, game, icon, type, holder, this, context, dialog
            )
        )
        dialog.show()
    }

    fun showGameMenu(holder: AdapterItemViewHolder, view: View, game: Game) {
        // Folders get only two menu entries. Other games start from eleven entries, which are
        // extended below.
        val items = if (game.isFolder == true) {
            arrayListOf(
                GameMenuItem(2131886676, 2131886388),
                GameMenuItem(2131886282, 2131886373)
            )
        } else {
            arrayListOf(
                GameMenuItem(2131886626, 2131886384),
                GameMenuItem(2131886336, 2131886377),
                GameMenuItem(2131886314, 2131886376),
                GameMenuItem(2131886282, 2131886374),
                GameMenuItem(2131886265, 2131886370),
                GameMenuItem(2131886611, 2131886382),
                GameMenuItem(2131886107, 2131886368),
                GameMenuItem(2131886393, 2131886392),
                GameMenuItem(2131886379, 2131886378),
                GameMenuItem(2131886391, 2131886390),
                GameMenuItem(2131886181, 2131886369)
            )
        }

        // Each add shifts the entries after its index, so where an entry ends up depends on which
        // earlier inserts ran. For example, with the extra menu on, the list is [X, a0, a1, …],
        // and a type entry added at 2 lands between a0 and a1. Without it, the entry lands after
        // a1.
        if (game.isFolder != true) {
            items.add(3, GameMenuItem(2131886381, 2131886380))
            if (!parentFilter.isNullOrBlank()) {
                items.add(4, GameMenuItem(2131886387, 2131886386))
            }
            if (AlriRa.extraMenuEnabled) {
                items.add(0, GameMenuItem(2131886760, 2131886394))
            }
            // Types not listed here get no type-specific entries.
            when (game.type) {
                "rpgmmv", "rpgmmz" -> {
                    items.add(2, GameMenuItem(2131886274, 2131886372))
                    items.add(3, GameMenuItem(2131886315, 2131886375))
                }

                "rpgmxp", "mkxp-z" -> {
                    items.add(2, GameMenuItem(2131886274, 2131886372))
                    items.add(3, GameMenuItem(2131886781, 2131886396))
                    items.add(4, GameMenuItem(2131886614, 2131886383))
                }

                "rpgmvx", "rpgmvxace" -> {
                    items.add(2, GameMenuItem(2131886274, 2131886372))
                    items.add(3, GameMenuItem(2131886781, 2131886396))
                }

                "renpy" -> {
                    items.add(2, GameMenuItem(2131886780, 2131886395))
                    items.add(3, GameMenuItem(2131886273, 2131886371))
                }
            }
        }

        val dialog = MaterialDialog(view.context)
        // The click handler receives the dialog, this adapter, the view and the holder, and the
        // menu adapter routes item clicks to it.
        val clickHandler = GameMenuClickHandler(game, dialog, this, view, holder)
        dialog.customListAdapter(GameMenuAdapter(items, clickHandler))
        dialog.show()
    }

    fun sortGames(context: Context, sort: String?) {
        // The chosen option is compared with the first seven entries of this string array. A null
        // sort falls back to the stored "sort" setting, whose default is the first entry.
        val sortOptions = context.resources.getStringArray(2130903043).toList()
        var sortBy = sort
        if (sortBy == null) {
            sortBy = getStringSetting(AppHelpers.getSettings().app, "sort", sortOptions[0])
        }

        // The first option does not sort. It refills visibleGames from the stored game map in its
        // own order, which replaces any subset shown before the filtering step below.
        if (sortBy == sortOptions[0]) {
            visibleGames.clear()
            visibleGames.addAll(0, AppHelpers.getGameMap().map.values.toList())
        } else if (sortBy == sortOptions[1]) {
            // Lists with zero or one entry are already in order, so the sort is skipped.
            if (visibleGames.size > 1) {
                visibleGames.sortWith(GameComparator(8))
            }
        } else if (sortBy == sortOptions[2]) {
            if (visibleGames.size > 1) {
                visibleGames.sortWith(GameComparator(11))
            }
        } else if (sortBy == sortOptions[3]) {
            if (visibleGames.size > 1) {
                visibleGames.sortWith(GameComparator(12))
            }
        } else if (sortBy == sortOptions[4]) {
            if (visibleGames.size > 1) {
                visibleGames.sortWith(GameComparator(9))
            }
        } else if (sortBy == sortOptions[5]) {
            if (visibleGames.size > 1) {
                visibleGames.sortWith(GameComparator(10))
            }
        } else if (sortBy == sortOptions[6] && visibleGames.size > 1) {
            visibleGames.sortWith(GameComparator(13))
        }

        // Filtering happens after sorting, so the removals keep the sorted order. With a parent
        // filter, removal is decided by GameFilterPredicate for this adapter.
        if (!parentFilter.isNullOrBlank()) {
            visibleGames.removeAll(GameFilterPredicate(this, 0))
        } else {
            // Without a parent filter, every game that has a parentGame is removed, so only
            // top-level games remain.
            val childGames = ArrayList<Game>()
            for (game in visibleGames) {
                if (!game.parentGame.isNullOrBlank()) {
                    childGames.add(game)
                }
            }
            visibleGames.removeAll(childGames)
        }
        notifyDataSetChanged()
    }

    fun startGame(it: View, item: Game) {
        LogUtils.logMessage("Launcher : Launching " + item.title)
        // This scope is not tied to any lifecycle, so the launch keeps running even after the view
        // goes away. It runs on the main thread, as launchGame may show a dialog. GameLaunchCoroutine
        // checks the folder, counts the play and runs an RTP type's install step first.
        CoroutineScope(Dispatchers.Main).launch {
            GameLaunchCoroutine(item, this@GameListAdapter, it).run()
        }
    }

    /**
     * Inflates the item layout that belongs to the current layout mode.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val id = when (layoutMode) {
            LauncherFragment.LayoutMode.GridSmall -> R.layout.default_item_game
            LauncherFragment.LayoutMode.GridLarge -> R.layout.card_item_game
            LauncherFragment.LayoutMode.List -> R.layout.list_item_game
        }

        val view = LayoutInflater
            .from(parent.context)
            .inflate(id, parent, false)

        return AdapterItemViewHolder(this, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates AdapterItemViewHolder, so this cast and the one on
        // detach always hold.
        val itemView = (holder as AdapterItemViewHolder)
        val currentItem = visibleGames[position]

        // Any of the three layouts may be inflated, so each one must contain all five of these
        // ids. Otherwise, findViewById returns null into a non-null type and binding throws.
        val titleTextView: MaterialTextView = itemView.itemView.findViewById(R.id.itemTitle)
        val versionTextView: MaterialTextView =
            itemView.itemView.findViewById(R.id.itemVersion)
        val typeTextView: MaterialTextView =
            itemView.itemView.findViewById(R.id.itemType)
        val imageView: AppCompatImageView =
            itemView.itemView.findViewById(R.id.itemImage)
        val menuButton: ImageButton =
            itemView.itemView.findViewById(R.id.itemMenu)

        titleTextView.text = currentItem.title
        val gameVersion = currentItem.version
        if (gameVersion.isNullOrBlank()) {
            versionTextView.visibility = View.GONE
        } else {
            // A recycled row may come from a game without a version, so the view is shown again.
            versionTextView.visibility = View.VISIBLE
            versionTextView.text = currentItem.version
        }

        // An engine type with no display name gives null, which shows an empty label.
        typeTextView.text = AppHelpers.getConfigStore().engineNames[currentItem.type]

        menuButton.setOnClickListener(ItemClickListener2(2, itemView, menuButton, currentItem))

        // A game with a blank id is looked up by its sanitized title when its icon is loaded.
        val gameId = if (currentItem.id.isBlank()) {
            LauncherUtils.sanitizeTitle(currentItem.title)
        } else {
            currentItem.id
        }

        // The icon is loaded on the IO dispatcher so binding does not wait for it. Errors from
        // that coroutine go to GameLaunchExceptionHandler, which gets the image view, the game and
        // the holder.
        CoroutineScope(Dispatchers.IO).launch(GameLaunchExceptionHandler(imageView, currentItem, itemView)) {
            loadGameIcon(currentItem, gameId, imageView, itemView)
        }

        itemView.itemView.setOnFocusChangeListener(FocusBackgroundListener())

        // Returning true marks the long press as handled even though nothing is done, so it is not
        // passed on.
        itemView.itemView.setOnLongClickListener {
            true
        }

        itemView.itemView.setOnClickListener(ItemClickListener2(1, currentItem, this, itemView))

        // A row animates only the first time the list reaches a higher position, and only while
        // animations are enabled. For example, after rows 0–5 have animated, binding row 3 again
        // does not animate, but row 6 does and moves the mark to 6.
        if (position > lastAnimatedPosition && animationEnabled) {
            val animationResId = when (layoutMode) {
                LauncherFragment.LayoutMode.GridSmall, LauncherFragment.LayoutMode.GridLarge -> R.anim.fade_in
                LauncherFragment.LayoutMode.List -> R.anim.slide_up
            }

            val animation = AnimationUtils.loadAnimation(itemView.itemView.context, animationResId)
            itemView.itemView.startAnimation(animation)
            lastAnimatedPosition = position
        }

    }

    /**
     * Clears the item's animation when its view is detached from the window.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        holder as AdapterItemViewHolder
        super.onViewDetachedFromWindow(holder)
        // Clearing here stops an animation still running when the row leaves, so the view is not
        // reused mid-animation.
        holder.itemView.clearAnimation()
    }

    companion object {
        /**
         * Reads nothing from an adapter instance, so it can be called without one, given any
         * holder and game.
         */
        fun showGameInfo(holder: AdapterItemViewHolder, game: Game) {
            val context = holder.itemView.context
            val dialog = SafeDialog(context).customView(
                R.layout.dialog_metadata
            )

            dialog.getCustomView().findViewById<AppCompatImageView>(R.id.gameIcon).apply {
                val icon = game.icon
                // Remote icons are kept in the memory cache. Local files skip both caches below,
                // so a file changed at the same path is read again.
                if (icon != null && icon.startsWith("http")) {
                    load(game.icon?.let { Uri.parse(it) }) {
                        memoryCachePolicy(CachePolicy.ENABLED)
                        scale(Scale.FILL)
                        crossfade(false)
                        error(R.drawable.iconwhite)
                        listener(onError = { request, result ->
                            LogUtils.logMessage(
                                "Coil: Error: ${request.target.toString()} ${
                                    Log.getStackTraceString(
                                        result.throwable
                                    )
                                }"
                            )
                        })
                    }
                } else {
                    // A null icon, or a path that is not an existing regular file, falls through
                    // to the bundled asset below.
                    val file = File(icon ?: "")

                    if (file.exists() and file.isFile) {
                        load(file) {
                            memoryCachePolicy(CachePolicy.DISABLED)
                            diskCachePolicy(CachePolicy.DISABLED)
                            scale(Scale.FILL)
                            crossfade(false)
                            error(R.drawable.iconwhite)
                        }
                    } else {
                        // Folders get the folder asset and other games the default icon. Both are
                        // tinted below.
                        load(Uri.parse(if (game.isFolder == true) "file:///android_asset/icon/folder.png" else "file:///android_asset/icon/iconwhite.png")) {
                            memoryCachePolicy(CachePolicy.DISABLED)
                            diskCachePolicy(CachePolicy.DISABLED)
                            scale(Scale.FILL)
                            crossfade(false)
                            error(R.drawable.iconwhite)
                            // The tint is the theme's colorPrimary, resolved from the holder's
                            // context with references followed.
                            transformations(TintTransformation(
                                TypedValue().let {
                                    holder.itemView.context.theme.resolveAttribute(
                                        com.google.android.material.R.attr.colorPrimary,
                                        it,
                                        true
                                    )
                                    it.data
                                }
                            ))
                        }
                    }
                }
            }

            dialog.getCustomView().findViewById<MaterialTextView>(R.id.metadataTitle).text =
                holder.itemView.context.resources.getString(R.string.metadata_title, game.title)
            dialog.getCustomView().findViewById<MaterialTextView>(R.id.metadataVersion).text =
                holder.itemView.context.resources.getString(
                    R.string.metadata_version,
                    game.version
                )
            dialog.getCustomView().findViewById<MaterialTextView>(R.id.metadataType).text =
                holder.itemView.context.resources.getString(
                    R.string.metadata_type,
                    when (game.type) {
                        "godot" -> "Godot"
                        "godot3" -> "Godot 3"
                        "godot4" -> "Godot 4"
                        "html" -> "HTML"
                        "renpy" -> "Ren'Py"
                        "construct" -> "Construct"
                        "flash" -> "Flash"
                        "rpgmxp" -> "RPG Maker XP"
                        "rpgmvx" -> "RPG Maker VX"
                        "rpgmvxace" -> "RPG Maker VX Ace"
                        "rpgmmv" -> "RPG Maker MV"
                        "rpgmmz" -> "RPG Maker MZ"
                        "mkxp-z" -> "RPG Maker (mkxp-z)"
                        "kirikiri2" -> "Kirikiri2"
                        "twine" -> "Twine"
                        "artemis" -> "Artemis"
                        "tyrano" -> "TyranoBuilder"
                        else -> "Unknown"
                    }
                )
            dialog.getCustomView().findViewById<MaterialTextView>(R.id.metadataFolder).text =
                holder.itemView.context.resources.getString(
                    R.string.metadata_folder,
                    game.folder
                )

            dialog.show()

        }
    }


}
