/*
 * Shows the launcher's game list and runs the dialogs that add a game. onCreateView builds a
 * RecyclerView over the top-level games, applies the stored layout through refreshLayout and posts
 * a first list refresh once the view is attached. refreshLayout runs again on configuration
 * changes and when animations are toggled. The add-game dialogs share gameEntry as the entry being
 * built: showGameEntryDialog fills its title and showIconDialog shows its icon. intentGameEntry,
 * created in showTitleDialogWithIntent, seeds it when set. Background work runs in IO or Default
 * coroutines and returns to the UI through postOnMainThread or runOnUiThread, and most entry
 * points first check isAdded because they can run after the fragment has left its activity.
 */
package cyou.alrira.alrira.fragments

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import coil.transition.Transition

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.getBooleanSetting
import cyou.alrira.commons.models.getStringSetting
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.adapters.GameListAdapter
import cyou.alrira.alrira.adapters.GameTitleAdapter
import cyou.alrira.alrira.adapters.GameListTouchCallback
import cyou.alrira.alrira.utilities.FileUtils
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.GameUtils
import cyou.alrira.alrira.utilities.LauncherUtils
import cyou.alrira.alrira.views.GridListManager
import dialogs.SafeDialog
import app.AppHelpers
import ui.TintTransformation

import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class LauncherFragment : Fragment() {
    /**
     * Set to a fresh entry by showTitleDialogWithIntent. While it is non-null, showGameEntryDialog
     * discards gameEntry and rebuilds it from this entry's folder, executable, title and version.
     */
    var intentGameEntry: SimpleGameEntry? = null
    /**
     * The entry the add-game dialogs are building. Cancelling the icon dialog replaces it with a
     * fresh SimpleGameEntry, and an icon that fails to load clears its icon.
     */
    var gameEntry = SimpleGameEntry()

    /**
     * Every game from LauncherUtils, child games included, assigned in onCreateView. The adapter
     * receives this list as well as the top-level subset.
     */
    lateinit var games: ArrayList<Game>

    enum class LayoutMode { GridSmall, GridLarge, List }

    var tempPath: String = ""
    var tempTitle: String = ""
    var tempIcon: String = ""
    var tempId: String = ""

    lateinit var adapter: GameListAdapter
    lateinit var gListView: RecyclerView
    var query: String = ""

    /**
     * Empty until replaced. showGameEntryDialog copies whatever this holds at the moment the
     * dialog opens, so later changes do not reach a dialog that is already showing.
     */
    var suggestions: List<GameEntry> = emptyList()

    /**
     * The dimension resource is found by name through reflection, and a missing field or any other
     * failure gives 0f. The value is rounded to whole pixels, so 6.6 px becomes 7f. It is used as
     * the corner radius for icons in showIconDialog.
     */
    val iconSize =
        try {
            val field = R.dimen::class.java.getDeclaredField("_6sdp")
            val id = field.getInt(field)
            AlriRa.applicationContext!!
                .resources
                .getDimension(id)
                .roundToInt()
                .toFloat()
        } catch (_: Exception) {
            0f
        }

    val defaultIndex = AlriRa.storageVersion

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    var pendingItems: ArrayList<Any> = arrayListOf()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        this.refreshLayout()
    }

    fun disableAnimations(value: Boolean): Unit {
        // Returns early when detached, because refreshLayout and requireContext need a host
        // activity.
        if (!isAdded) return

        // The new setting is written on IO. The refresh below passes !value as animateValue, so it
        // does not wait for that write: disableAnimations(false) refreshes with animation at once.
        CoroutineScope(Dispatchers.IO).launch {
            saveLayoutAnimations(value)
        }

        // LayoutMode.valueOf throws IllegalArgumentException if the stored string is not exactly
        // GridSmall, GridLarge or List.
        refreshLayout(
            LayoutMode.valueOf(
                getStringSetting(
                    AppHelpers.getSettings().app,
                    "layoutMode",
                    LayoutMode.GridSmall.toString(),
                ),
            ),
            !value,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val mainActivity = requireActivity() as MainActivity

        mainActivity.setNormalToolbar()

        val fragmentActivity = requireActivity()
        // Only the system language is kept; the country is dropped. Setting it as the default and
        // on the base context's resources before inflating means strings resolved from now on use
        // that language.
        val locale = Locale(Resources.getSystem().configuration.locale.language)
        val updatedConfiguration = Configuration(fragmentActivity.resources.configuration)
        Locale.setDefault(locale)
        updatedConfiguration.setLocale(locale)
        fragmentActivity.baseContext.resources.updateConfiguration(
            updatedConfiguration,
            fragmentActivity.baseContext.resources.displayMetrics,
        )

        val view = inflater.inflate(R.layout.fragment_game_list, container, false)

        gListView = view.findViewById(R.id.game_list_view)
        // Tells RecyclerView that item changes do not resize the list itself, so it can skip a
        // full relayout on each change.
        gListView.setHasFixedSize(true)
        // Up to 64 off-screen item views are kept ready to reuse without rebinding before they go
        // back to the shared pool.
        gListView.setItemViewCacheSize(64)

        // Pads the bottom by the system bar height so the last row is not hidden behind the
        // navigation bar. The insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(gListView) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = bars.bottom)
            insets
        }

        games = LauncherUtils.getGameList()

        // Only top-level games, i.e. those without a parent game
        val list =
            games.filter {
                // A null, empty or whitespace-only parent means top level.
                it.parentGame.isNullOrBlank()
            }.toCollection(ArrayList())

        // The adapter is created before refreshLayout, which sets its layout mode and attaches it.
        // The lateinit field would throw if refreshLayout ran first.
        adapter =
            GameListAdapter(
                list,
                games,
                defaultIndex,
            )

        val gameListTouchListener = GameListTouchCallback(adapter)

        val gameListTouchHelper = ItemTouchHelper(gameListTouchListener)
        // Touch gestures on rows are handled by GameListTouchCallback, which is built around the
        // same adapter.
        gameListTouchHelper.attachToRecyclerView(gListView)

        refreshLayout()

        postInitialRefresh()

        CoroutineScope(Dispatchers.Default).launch(CoroutineExceptionHandler { _, exception ->
            Log.e("Launcher", exception.toString())
        }) {
            // Runs off the main thread. Until it finishes, the entry dialog receives an empty
            // suggestion list. The suggestions are the catalog's games.
            loadTitleSuggestions()
        }

        return view
    }

    /**
     * The refresh is posted rather than run, so it runs after the current layout pass. Both checks
     * are repeated inside the Runnable because the fragment may be removed or the view detached
     * before it runs.
     */
    fun postInitialRefresh() {
        if (!isAdded) return

        Handler(Looper.getMainLooper()).post(Runnable {
            if (!isAdded) return@Runnable
            // A null window token means the list is not attached to a window yet, so the refresh
            // is skipped rather than queued again.
            if (gListView.windowToken == null) return@Runnable
            // The list is shown in the saved sort order, at start as after each change.
            GameListRefreshRunnable(this, 0).run()
        })
    }

    fun processArchive() {
        // The loading dialog cannot be cancelled. It closes only through the completion handler or
        // the exception handler.
        var dialog = SafeDialog(requireContext()).customView(R.layout.dialog_loading)

        val title = dialog.getCustomView().findViewById<MaterialTextView>(R.id.tv_dialog_title)
        val loaderView = dialog.getCustomView().findViewById<LinearProgressIndicator>(R.id.loaderView)

        dialog.cancelable(false)
        dialog.show()

        // On failure, the handler shows the exception message as a Toast and closes the dialog on
        // the UI thread. requireContext inside it throws if the fragment has already been
        // detached.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, exception ->
            run {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "${exception.message}", Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                }
            }
        }) {
            postOnMainThread {
                title.text = getString(R.string.extracting_file)
                loaderView.isIndeterminate = true
            }
            // The dialog is passed in a Ref.ObjectRef holder, so the coroutine works on the same
            // reference as this method, along with the progress bar and title it may update.
            ProcessArchiveCoroutine(this@LauncherFragment, Ref.ObjectRef<MaterialDialog>().apply { element = dialog }, loaderView, title)()
        }.invokeOnCompletion {
            postOnMainThread {
                dialog.dismiss()
                postInitialRefresh()
            }
        }
    }

    fun refreshLayout(
        layoutModeValue: LayoutMode? = null,
        animateValue: Boolean? = null,
    ) {
        if (!isAdded) return

        // An explicit argument wins; otherwise the stored layoutMode is used, defaulting to
        // GridSmall.
        val layoutMode =
            layoutModeValue
                ?: LayoutMode.valueOf(
                    getStringSetting(
                        AppHelpers.getSettings().app,
                        "layoutMode",
                        LayoutMode.GridSmall.toString(),
                    ),
                )

        // This resolved value only reaches adapter.animationEnabled. The layout animation in each
        // branch below is set only when the caller passes true, so a call with no argument clears
        // it even when the stored setting is on.
        val animate: Boolean =
            animateValue
                ?: getBooleanSetting(
                    AppHelpers.getSettings().app,
                    "layoutAnimations",
                    true,
                )

        Log.d("Animations", animate.toString())

        adapter.layoutMode = layoutMode

        when (layoutMode) {
            LayoutMode.GridSmall -> {
                if (animateValue == true) {
                    gListView.setLayoutAnimation(
                        AnimationUtils.loadLayoutAnimation(
                            requireContext(),
                            R.anim.grid_layout_animation
                        )
                    )
                } else {
                    gListView.clearAnimation()
                }

                // The column width comes from a named dimension. If the lookup fails, the width is
                // 0, and GridListManager receives that 0.
                val iconSize =
                    try {
                        val field = R.dimen::class.java.getDeclaredField("_52sdp")
                        val id = field.getInt(field)
                        AlriRa.applicationContext!!
                            .resources
                            .getDimension(id)
                            .roundToInt()
                            .toFloat()
                    } catch (_: Exception) {
                        0f
                    }

                val gridListManager =
                    GridListManager(
                        requireActivity(),
                        gListView,
                        columnWidth = iconSize.toInt(),
                    )

                gridListManager.orientation = RecyclerView.VERTICAL

                gListView.layoutManager = gridListManager
            }

            LayoutMode.GridLarge -> {
                if (animateValue == true) {
                    gListView.setLayoutAnimation(
                        AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.grid_layout_animation)
                    )
                } else {
                    gListView.clearAnimation()
                }

                val iconSize =
                    try {
                        // A wider column than GridSmall, so fewer and larger tiles fit in each
                        // row. For example, a 1080 px wide list with 256 px columns fits about
                        // four.
                        val field = R.dimen::class.java.getDeclaredField("_128sdp")
                        val id = field.getInt(field)
                        AlriRa.applicationContext!!
                            .resources
                            .getDimension(id)
                            .roundToInt()
                            .toFloat()
                    } catch (_: Exception) {
                        0f
                    }

                val gridListManager =
                    GridListManager(
                        requireActivity(),
                        gListView,
                        columnWidth = iconSize.toInt(),
                    )

                gridListManager.orientation = RecyclerView.VERTICAL

                gListView.layoutManager = gridListManager
            }

            LayoutMode.List -> {
                if (animateValue == true) {
                    gListView.setLayoutAnimation(
                        AnimationUtils.loadLayoutAnimation(requireContext(), R.anim.grid_small_list_animation)
                    )
                } else {
                    gListView.clearAnimation()
                }

                // List mode uses a plain vertical LinearLayoutManager, without a column width.
                val layoutManager = LinearLayoutManager(requireContext())

                gListView.layoutManager = layoutManager
            }
        }

        adapter.animationEnabled = animate

        // Detaching and reattaching the adapter makes RecyclerView drop its current view holders
        // and bind new ones under the new layout manager and layout mode.
        gListView.adapter = null
        gListView.adapter = adapter

        // The resolved mode is saved on IO on every call, including calls where it was just read
        // from the settings.
        CoroutineScope(Dispatchers.IO).launch {
            SaveLayoutModeCoroutine(layoutMode)()
        }
    }

    fun showIconDialog(context: Context) {
        // Returns early when the fragment is not attached, since requireContext would throw.
        if (!this.isAdded || this.isDetached) return

        val dialogIconChooser =
            SafeDialog(requireContext())
                .customView(R.layout.dialog_icon_selector)
        val iconImageView = dialogIconChooser.getCustomView().findViewById<ImageView>(R.id.iconImageView)

        Log.d("Launcher", "Icon: " + gameEntry.icon)

        // A non-empty icon is loaded as a file URI when a file exists at that path, and as the
        // string itself otherwise. The memory cache is disabled so that a replaced image at the
        // same path is read again.
        if (gameEntry.icon.isNotEmpty()) {
            val file = File(gameEntry.icon)
            iconImageView.load((if (file.exists()) Uri.fromFile(file) else gameEntry.icon).toString()) {
                memoryCachePolicy(CachePolicy.DISABLED)
                transitionFactory(Transition.Factory.NONE)
                transformations(RoundedCornersTransformation(iconSize))
                scale(Scale.FILL)
                error(R.drawable.icon)
                // A failed load clears the icon, so the next time this dialog opens it shows the
                // tinted default.
                listener(onError = { _, _ -> gameEntry.icon = "" })
            }
        } else {
            iconImageView.load(Uri.parse("file:///android_asset/icon/iconwhite.png")) {
                memoryCachePolicy(CachePolicy.DISABLED)
                transitionFactory(Transition.Factory.NONE)
                error(R.drawable.icon)
                // The default asset is tinted with the theme's colorPrimary, resolved from the
                // given context's theme, before the corners are rounded.
                val outValue = TypedValue()
                context.theme.resolveAttribute(R.attr.colorPrimary, outValue, true)
                transformations(TintTransformation(outValue.data), RoundedCornersTransformation(iconSize))
                scale(Scale.FILL)
            }
        }

        dialogIconChooser.cancelable(false)
        // Clears the icon and opens this dialog again, so the new dialog shows the default icon.
        dialogIconChooser.neutralButton(R.string.button_choose_other_icon) {
            gameEntry.icon = ""
            showIconDialog(context)
        }
        dialogIconChooser.positiveButton(R.string.ok, click = LauncherDialogCallback(this, 0))
        dialogIconChooser.negativeButton(R.string.cancel) {
            gameEntry = SimpleGameEntry()
        }
        dialogIconChooser.show()
    }

    fun showGameEntryDialog(context: Context) {
        if (!isAdded || isDetached) return

        val DEBUG_TAG = "SimpleGameEntry"

        // Fields from the intent entry are copied into a fresh SimpleGameEntry, so values left
        // from an earlier entry do not carry over.
        if (intentGameEntry != null) {
            Log.d(DEBUG_TAG, "intentGameEntry not null")

            gameEntry = SimpleGameEntry()
            gameEntry.folder = intentGameEntry!!.folder
            gameEntry.executable = intentGameEntry!!.executable
            gameEntry.title = intentGameEntry!!.title
            gameEntry.version = intentGameEntry!!.version

            // The icon is searched for next to the executable path. A null result or any exception
            // leaves it empty, so showIconDialog falls back to the default.
            gameEntry.icon =
                try {
                    val path =
                        "${intentGameEntry!!.folder}/${intentGameEntry!!.executable}"
                    FileUtils.findGameIcon(File(path))?.absolutePath ?: ""
                } catch (e: Exception) {
                    ""
                }
        }

        // With the content filter enabled, the title field offers no catalog suggestions.
        val titleDialog = SafeDialog(requireContext()).customView(
            if (LauncherUtils.isContentFilterEnabled()) R.layout.dialog_search else R.layout.dialog_add_item
        )

        val searchLayout: TextInputLayout =
            titleDialog.getCustomView()
                .findViewById(if (LauncherUtils.isContentFilterEnabled()) R.id.game_search_content_field else R.id.game_title_field)

        // Pre-fills the field with the current title; an empty title leaves the field empty.
        searchLayout.editText?.text?.append(gameEntry.title)

        if (!LauncherUtils.isContentFilterEnabled()) {
            // The suggestions are copied into a new list, so filtering inside the adapter does not
            // change the field.
            val gameSearchAdapter =
                GameTitleAdapter(
                    requireContext(),
                    searchLayout,
                    ArrayList(suggestions)
                )
            (searchLayout.editText as? AutoCompleteTextView)?.setAdapter(gameSearchAdapter)
        }
        // What is typed is the title: a catalog game's title also brings its id, version and icon
        // (SearchTextWatcher 0); with the content filter on, the catalog is not offered (1).
        searchLayout.editText?.addTextChangedListener(
            SearchTextWatcher(this, if (LauncherUtils.isContentFilterEnabled()) 1 else 0)
        )

        // With auto-dismiss off, the buttons do not close the dialog themselves. Each callback
        // decides whether and when to dismiss it.
        titleDialog.noAutoDismiss()
        titleDialog.cancelable(false)
        // An empty title keeps the dialog open; otherwise the version, then the icon.
        titleDialog.positiveButton(R.string.ok, click = FileImportCallback(this, titleDialog, context, 0))
        // Clearing intentGameEntry lets the next dialog start from gameEntry instead of the URI data.
        titleDialog.negativeButton(R.string.cancel, click = DialogActionHandler(this, titleDialog, 3))

        titleDialog.show()
    }

    fun showTitleDialogWithIntent(context: Context, uri: Uri) {
        if (!this.isAdded || this.isDetached) return
        // An opened folder is added as from the toolbar; an archive goes through the archive
        // import, as from "Import game"; any other file is the game's executable.
        val opened = File(GameUtils.getRealPathFromUri(context, uri)?.removePrefix("file://") ?: "")
        if (opened.isDirectory) return promptGameTitle(opened)
        // The extension is compared in lower case, so Game.ZIP matches. Only the last suffix
        // counts, so game.tar.gz matches through gz.
        if (opened.extension.lowercase() in listOf("zip", "rar", "7z", "tar", "gz", "xz", "bz2")) {
            return LauncherFileCallback(this, 1).invoke(SafeDialog(context), opened)
        }
        intentGameEntry = SimpleGameEntry()

        var dialog =
            SafeDialog(requireContext()).customView(
                R.layout.dialog_loading,
            )
        var title = dialog.getCustomView().findViewById<MaterialTextView>(R.id.tv_dialog_title)

        title.setText(R.string.processing_url)

        dialog.cancelable(false)
        dialog.show()

        // success turns false when the file has no path; the entry dialog opens only on success.
        val success = Ref.BooleanRef().apply { element = true }
        // The task and the completion callback both work on this holder, so the completion
        // callback can dismiss the same dialog.
        val dialogRef = Ref.ObjectRef<MaterialDialog>().apply { element = dialog }

        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, exc ->
            run {
                activity?.runOnUiThread {
                    Toast.makeText(context, "${exc.message}", Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                }
            }
        }) {
            // The real path, the title from the game's config files and the icon.
            TitleFromIntentTask(this@LauncherFragment, uri, success, dialogRef, context).run()
        }.invokeOnCompletion(
            ExtractCompletionCallback(success, this, dialogRef as Ref.ObjectRef<Dialog?>, context)
        )
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is detached. runOnUiThread
     * runs the action at once if called on the UI thread and posts it otherwise.
     */
    fun postOnMainThread(action: () -> Unit) {
        requireActivity().runOnUiThread { action() }
    }
}
