/*
 * Builds the settings screen and keeps its views in step with the stored settings. onCreateView
 * first switches resources to the system language, then inflates the layout and loads the global
 * settings into a holder that it shares with the listeners. It then binds the switches and buttons
 * to listener objects that receive this fragment, and it folds each section behind a header that
 * toggles it. Choice buttons get parallel key and label lists drawn from ordered maps, and a
 * coroutine on the main thread fills the views once setup is done. applySettings reloads the
 * settings for one game, or the global settings, and posts a sync back onto the main thread.
 */
package cyou.alrira.alrira.fragments

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.Settings
import cyou.joiplay.commons.theme.ThemeManager.ThemeConfig
import app.AppHelpers
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.activities.MainActivity
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.utilities.AppConstants
import cyou.alrira.alrira.utilities.FocusBackgroundListener
import cyou.alrira.alrira.utilities.GameUtils

import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {
    /**
     * Set once in onCreateView from the theme config: it holds either the parsed custom color or
     * the first entry of the default palette.
     */
    var themeColor = 0
    /**
     * Empty until onCreateView sets it to the absolute path of the external storage root.
     */
    var storagePath = ""
    var currentGame: Game? = null
    var selectedPosition = 0
    /**
     * Every lateinit view reference is assigned by findViewById in onCreateView, and reading one
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var contentFilterSwitch: Switch
    lateinit var speedUpButton: Button
    lateinit var windowSizeButton: Button
    lateinit var verticalScreenAlignButton: Button
    lateinit var themeButton: Button
    lateinit var screenTimeoutButton: Button
    lateinit var screenOrientationSwitch: Switch
    lateinit var fullScreenSwitch: Switch
    lateinit var lockSwitch: Switch
    lateinit var immersiveSwitch: Switch
    val defaultCheats = true
    val defaultWebGL = true
    val defaultUseRuby18 = true
    val defaultSmoothScaling = true
    val defaultPrebuiltPathCache = true
    val defaultEnablePostloadScripts = true
    val defaultDownscaleBitmaps = true
    val defaultFastPathEnum = true
    val defaultPokefix = true
    val defaultInorifix = true
    val defaultDisableAutotiles = true
    /**
     * Each Ruffle default is one of the keys that the matching choice button offers: "opengl"
     * among the renderers, "high" among the qualities, "showall" among the scale modes, "on" for
     * letterbox and "streaming" for load behavior.
     */
    val defaultRuffleRenderer = "opengl"
    val defaultRuffleQuality = "high"
    val defaultRuffleScaleMode = "showall"
    val defaultRuffleLetterbox = "on"
    val defaultRuffleLoadBehavior = "streaming"
    lateinit var  fpsSwitch : Switch
    lateinit  var rubyFpsSwitch : Switch
    lateinit var showFps3Switch : Switch
    lateinit  var fpsMeterSwitch : Switch
    lateinit var extendedTrackingSwitch : Switch
    lateinit var doubleBufferSwitch : Switch
    lateinit var deviceWorkaroundsSwitch : Switch
    lateinit var rareBufferFormatSwitch : Switch
    lateinit var threadedOptimizationSwitch : Switch
    lateinit var rendererSwitch : Switch
    lateinit var verticalMarginsSwitch : Switch
    lateinit  var portraitFontSwitch : Switch
    lateinit var portraitAssetsSwitch : Switch
    lateinit var blendInvertSwitch : Switch
    lateinit var smoothScalingSwitch : Switch
    lateinit var simpleModeSwitch : Switch
    lateinit var showFpsSwitch : Switch
    lateinit var debugSwitch : Switch
    lateinit var tickAdjustSwitch : Switch
    lateinit var defaultSwitch : Switch
    lateinit var debugMenuSwitch : Switch
    lateinit var simpleFontSwitch : Switch
    lateinit var ignoreRtpSwitch : Switch
    lateinit var fontScaleButton : Button
    lateinit var bluetoothSwitch : Switch
    lateinit  var multiplayerModeSwitch : Switch
    lateinit var debugModeSwitch : Switch
    lateinit var keyboardControlSwitch : Switch
    lateinit var  clockSwitch : Switch
    lateinit var  alternateSimpleModeSwitch : Switch
    lateinit var  hotspotSwitch: Switch
    lateinit var swipeMenuSwitch: Switch
    lateinit var  easyCommSwitch : Switch
    lateinit var  ft1Switch : Switch
    lateinit var ft2Switch: Switch
    lateinit var ft3Switch : Switch
    lateinit var ruffleRendererButton: Button
    lateinit var ruffleQualityButton: Button
    lateinit var ruffleScaleModeButton: Button
    lateinit var ruffleLetterboxButton: Button
    lateinit var ruffleLoadBehaviorButton: Button

    /**
     * Runs in a fixed order: locale first, then inflation, then view lookup and listener binding,
     * and last the population of values, which is dispatched to run after this method returns.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val activity = requireActivity()
        // The cast throws ClassCastException if the host activity is not a MainActivity, so this
        // fragment can only be shown inside that activity.
        val mainActivity = requireActivity() as MainActivity
        mainActivity.setSelectToolbar()

        // Follow the device's system language rather than the app's current one
        val locale = Locale(Resources.getSystem().configuration.locale.language);
        // Only the language is kept, so a system locale such as pt_BR becomes plain pt, and any
        // region-specific strings are skipped. The activity's configuration is copied so that the
        // original object is left unchanged.
        val config = Configuration(activity.resources.configuration)
        // setDefault changes the locale for the whole process, so formatting elsewhere in the app
        // follows this language from now on.
        Locale.setDefault(locale)
        config.setLocale(locale)
        val resources = activity.baseContext.resources
        // The base resources must be updated before the inflate on the next line, or the layout's
        // strings would resolve in the previous language.
        resources.updateConfiguration(config, resources.displayMetrics)
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // Shared with the listeners, which may replace the edited settings
        val settings = Ref.ObjectRef<Settings>()
        // The holder starts with the global settings. Every listener gets the same holder, so if
        // one replaces element, the others and populateSettingsViews all see the new object.
        settings.element = AppHelpers.getSettings()
        val textInputLayout = view.findViewById<TextInputLayout>(R.id.gameSelector)
        val onScreenMenuContent = view.findViewById<LinearLayout>(R.id.onScreen_menu_container)
        val onScreenContainer = view.findViewById<RelativeLayout>(R.id.onScreen_menu)
        val onScreenMenuChevron = view.findViewById<ImageButton>(R.id.onScreen_menu_chevron)
        // With AlriRa.isLeanback set, this header gets a rounded focused background and a focus
        // listener, so it shows focus during D-pad navigation.
        if (AlriRa.isLeanback) {
            onScreenContainer.setBackgroundResource(R.drawable.rounded_corners_focused)
            val focusChangeListener = FocusBackgroundListener(0)
            onScreenContainer.onFocusChangeListener = focusChangeListener
        }
        val restoreInternal = view.findViewById<Button>(R.id.restore_internal)
        themeButton = view.findViewById(R.id.btn_themes)
        screenTimeoutButton = view.findViewById(R.id.btn_screen_lock)
        val backup_btn = view.findViewById<Button>(R.id.backup_btn)
        screenOrientationSwitch = view.findViewById(R.id.screen_orientation)
        fullScreenSwitch = view.findViewById(R.id.fullscreen)
        lockSwitch = view.findViewById(R.id.lock_aspect_ratio)
        immersiveSwitch = view.findViewById(R.id.immersive)
        contentFilterSwitch = view.findViewById(R.id.content_filter)
        // A click listener fires only on user taps and not on setChecked, so filling this switch
        // with stored values does not trigger it.
        contentFilterSwitch.setOnClickListener(SettingsClickListener(1, this, settings))

        // Titles follow the iteration order of the game map. The global label goes at index 0, so
        // adapter position p greater than 0 is gameTitles[p - 1]; with games A and B the list is
        // the global label, A, B.
        val gameTitles = AppHelpers.getGameMap().map.values.toList()
        val convertGames = arrayListOf(requireContext().resources.getString(R.string.global))
        gameTitles.forEachIndexed { _, game -> convertGames.add(game.title) }
        val adapter =   ArrayAdapter(
                requireContext(),
                R.layout.item_language,
                convertGames.toTypedArray())
        (textInputLayout.editText as? AutoCompleteTextView)?.setAdapter(adapter)
        (textInputLayout.editText as? AutoCompleteTextView)?.onItemClickListener = GameSelectionListener(this, gameTitles)
        (textInputLayout.editText as? AutoCompleteTextView)?.setText(requireContext().resources.getString(R.string.global), false)

        // Sections start collapsed, and each one opens only through the click listener on its
        // header.
        onScreenMenuContent.visibility = View.GONE
        onScreenContainer.setOnClickListener(CollapseToggleListener(onScreenMenuContent, onScreenMenuChevron, 1))
        storagePath = Environment.getExternalStorageDirectory().absolutePath

        restoreInternal.setOnClickListener(SettingsMenuClickListener(this, 2))

        val allThemes = intArrayOf(
            ContextCompat.getColor(requireContext(), R.color.purple_200),
            ContextCompat.getColor(requireContext(), R.color.purple_500),
            ContextCompat.getColor(requireContext(), R.color.purple_700),
            ContextCompat.getColor(requireContext(), R.color.teal_200),
            ContextCompat.getColor(requireContext(), R.color.day_primary),
            ContextCompat.getColor(requireContext(), R.color.day_secondary)
        )
        // If no theme config is stored, a fresh ThemeConfig is used, and its theme takes the else
        // branch unless its default is one of the custom names.
        val themes = settings.element.themeConfig ?: ThemeConfig()
        // Custom themes carry their own color; anything else uses the first default color
        val color = when (themes.theme) {
                "day", "night", "amoled" -> {
                    // The stored color has no leading hash, so one is added here: "FF0000" becomes
                    // "#FF0000". If the text is malformed, parseColor throws, and the catch falls
                    // back to the first palette color.
                    try {
                        Color.parseColor("#${themes.color}")
                    } catch (e: Exception) {
                        allThemes[0]
                    }
                }
                else -> allThemes[0]
            }
        themeColor = color

        // mapOf keeps insertion order, so keys and labels line up by index: keys[3] is "day" and
        // labels[3] is the day theme string.
        val stringArray = mapOf(
                "default" to requireContext().resources.getString(R.string.default_theme),
                "system" to requireContext().resources.getString(R.string.system_theme),
                "wallpaper" to requireContext().resources.getString(R.string.wallpaper_theme),
                "day" to requireContext().resources.getString(R.string.day_theme),
                "night" to requireContext().resources.getString(R.string.night_theme),
                "amoled" to requireContext().resources.getString(R.string.amoled_theme))
        val keys = stringArray.keys.toList()
        val labels = stringArray.values.toList()
        // The theme listener gets both the parallel lists and the map itself, so it can work from
        // either a key or a label.
        themeButton.setOnClickListener(FilterDialogClickListener(this, labels, stringArray, settings, keys))

        backup_btn.setOnClickListener(DialogClickListener(this, allThemes, themes, settings, 3))
        // The keys and values of one map iterate in the same order, so Key[i] pairs with
        // OutLabels[i] for the interval choices.
        val screenTimeOut = AppConstants.autoSaveIntervals
        val Key = screenTimeOut.keys.toList()
        val OutLabels = screenTimeOut.values.toList()

        screenTimeoutButton.setOnClickListener(FilterDialogClickListener(this, OutLabels, settings, Key, screenTimeOut))
        // Unlike the click listener on contentFilterSwitch, a checked-change listener also fires
        // when setChecked changes the state in code, which includes the later population step.
        lockSwitch.setOnCheckedChangeListener(SettingsCheckedListener(this, 1))

        val onScreenDisplayMenuContent = view.findViewById<LinearLayout>(R.id.onScreenDisplay_menu_container)
        val onScreenDisplayContainer = view.findViewById<RelativeLayout>(R.id.onScreenDisplay_menu)
        val onScreenDisplayMenuChevron = view.findViewById<ImageButton>(R.id.onScreenDisplay_menu_chevron)
        GameUtils.applyLayoutFocusStyle(onScreenDisplayContainer)
        fpsSwitch = view.findViewById(R.id.toggle_fps)
        rubyFpsSwitch = view.findViewById(R.id.toggle_fps_ruby)
        showFps3Switch = view.findViewById(R.id.toggle_show_fps3)
        fpsMeterSwitch = view.findViewById(R.id.toggle_fps_meter)
        extendedTrackingSwitch = view.findViewById(R.id.toggle_enable_extended_tracking)
        doubleBufferSwitch = view.findViewById(R.id.toggle_enable_double_buffer)
        deviceWorkaroundsSwitch = view.findViewById(R.id.toggle_allow_potential_device_issue_workarounds)
        rareBufferFormatSwitch = view.findViewById(R.id.toggle_fps_rare_buffer_format)
        // This display section stays hidden until its header is tapped, the same as the sections
        // above it.
        onScreenDisplayMenuContent.visibility = View.GONE
        onScreenDisplayContainer.setOnClickListener(
                CollapseToggleListener(onScreenDisplayMenuContent, onScreenDisplayMenuChevron, 2))

        val onScreenDispMenuContent = view.findViewById<LinearLayout>(R.id.onScreen_disp_menu_container)
        val onScreenDispContainer = view.findViewById<RelativeLayout>(R.id.onScreen_disp_menu)
        val onScreenDispMenuChevron = view.findViewById<ImageButton>(R.id.onScreen_disp_menu_chevron)
        GameUtils.applyLayoutFocusStyle(onScreenDispContainer)
        threadedOptimizationSwitch = view.findViewById(R.id.toggle_allow_threaded_optimization)
        verticalMarginsSwitch = view.findViewById(R.id.add_vertical_screen_margins)
        rendererSwitch = view.findViewById(R.id.swap_renderer)
        portraitFontSwitch = view.findViewById(R.id.force_portrait_font)
        portraitAssetsSwitch = view.findViewById(R.id.enable_custom_portrait_assets)
        onScreenDispMenuContent.visibility = View.GONE
        onScreenDispContainer.setOnClickListener(
                CollapseToggleListener(onScreenDispMenuContent, onScreenDispMenuChevron, 3))

        val onScreenMenu2Content = view.findViewById<LinearLayout>(R.id.onScreen_menu_2_container)
        val onScreenMenu2Container = view.findViewById<RelativeLayout>(R.id.onScreen_menu_2)
        val onScreenMenu2Chevron = view.findViewById<ImageView>(R.id.onScreen_menu_2_chevron)
        GameUtils.applyLayoutFocusStyle(onScreenMenu2Container)
        val restoreExternal = view.findViewById<Button>(R.id.btn_restore_full_screen)
        simpleModeSwitch = view.findViewById(R.id.simple_mode_toggle)
        showFpsSwitch = view.findViewById(R.id.show_fps)
        debugSwitch = view.findViewById(R.id.toggle_debug)
        tickAdjustSwitch = view.findViewById(R.id.toggle_tick_adjust)
        windowSizeButton = view.findViewById(R.id.window_size_btn)
        speedUpButton= view.findViewById(R.id.speed_up_btn)
        fontScaleButton= view.findViewById(R.id.set_font_scale_btn)
        defaultSwitch = view.findViewById(R.id.default_toggle)
        debugMenuSwitch = view.findViewById(R.id.debug_menu_toggle)
        simpleFontSwitch = view.findViewById(R.id.simple_font_toggle)
        blendInvertSwitch = view.findViewById(R.id.toggle_blend_invert)
        smoothScalingSwitch = view.findViewById(R.id.toggle_smooth_scaling)
        ignoreRtpSwitch = view.findViewById(R.id.ignore_rtp_toggle)
        bluetoothSwitch = view.findViewById(R.id.bluetooth_toggle)
        multiplayerModeSwitch = view.findViewById(R.id.multiplayer_mode_toggle)
        keyboardControlSwitch = view.findViewById(R.id.keyboard_control_toggle)
        clockSwitch =  view.findViewById(R.id.clock_toggle)
        debugModeSwitch =  view.findViewById(R.id.debug_mode_toggle)
        verticalScreenAlignButton = view.findViewById(R.id.vertical_screen_align_btn)


        onScreenMenu2Content.visibility = View.GONE
        onScreenMenu2Container.setOnClickListener(
                CollapseToggleListener(onScreenMenu2Content, onScreenMenu2Chevron, 3))

        AppHelpers.scheduleGameMapSave()
        // The resolution, zoom level and save slot buttons share one listener class and are told
        // apart by the last argument, 0, 1 and 2.
        val solution = AppConstants.resolutions
        windowSizeButton.setOnClickListener(SettingsOptionClickListener(this, solution, settings, 0))

        val alignment = mapOf(
                "top" to R.string.top,
                "top-center" to R.string.top_center,
                "center" to R.string.center)

        val alignKey = alignment.keys.toList()
        // Labels are resolved to strings now, under the locale applied above, and keep the key
        // order of the alignment map.
        val alignLabels = alignment.values.toList().map { requireContext().resources.getString(it) }
        verticalScreenAlignButton.setOnClickListener(SettingsChoiceListener(
                this, alignKey, settings, alignLabels, 5))

        AppHelpers.scheduleGameMapSave()
        val fontSpinner = AppConstants.zoomLevels
        fontScaleButton.setOnClickListener(SettingsOptionClickListener(this, fontSpinner, settings, 1))

        AppHelpers.scheduleGameMapSave()
        val saveSlot = AppConstants.saveSlots
        speedUpButton.setOnClickListener(SettingsOptionClickListener(this, saveSlot, settings, 2))

        // SettingsClickListener has two shapes here: an int with the fragment and holder, used for
        // contentFilterSwitch (1) and restoreExternal (2), and a holder with the fragment, used
        // for resetDefault.
        restoreExternal.setOnClickListener(SettingsClickListener(2, this, settings))

        val onScreenMenu5Content = view.findViewById<LinearLayout>(R.id.onScreen_menu_3_container)
        val onScreenMenu5Container = view.findViewById<RelativeLayout>(R.id.onScreen_menu_3)
        val onScreenMenu5Chevron = view.findViewById<ImageButton>(R.id.onScreen_menu_3_chevron)
        GameUtils.applyLayoutFocusStyle(onScreenMenu5Container)
        alternateSimpleModeSwitch = view.findViewById(R.id.simple_mode_toggleA)
        swipeMenuSwitch = view.findViewById(R.id.swipe_menu_toggle)
        hotspotSwitch = view.findViewById(R.id.hotspot_toggle)
        easyCommSwitch = view.findViewById(R.id.easy_comm_toggle)
        onScreenMenu5Content.visibility = View.GONE
        onScreenMenu5Container.setOnClickListener(
                CollapseToggleListener(onScreenMenu5Content, onScreenMenu5Chevron, 4))

        val onScreenMenu6Content = view.findViewById<LinearLayout>(R.id.onScreen_menu_4_container)
        val onScreenMenu6Container = view.findViewById<RelativeLayout>(R.id.onScreen_menu_4)
        val onScreenMenu6Chevron = view.findViewById<ImageButton>(R.id.onScreen_menu_4_chevron)
        GameUtils.applyLayoutFocusStyle(onScreenMenu6Container)
        ft1Switch = view.findViewById(R.id.ft1Toggle)
        ft2Switch = view.findViewById(R.id.ft2Toggle)
        ft3Switch = view.findViewById(R.id.ft3Toggle)
        onScreenMenu6Content.visibility = View.GONE
        onScreenMenu6Container.setOnClickListener(CollapseToggleListener(onScreenMenu6Content, onScreenMenu6Chevron, 5))

        val onScreenMenu7Content = view.findViewById<LinearLayout>(R.id.onScreen_menu_5_container)
        val onScreenMenu7Container = view.findViewById<RelativeLayout>(R.id.onScreen_menu_5)
        val onScreenMenu7Chevron = view.findViewById<ImageButton>(R.id.onScreen_menu_5_chevron)
        GameUtils.applyLayoutFocusStyle(onScreenMenu7Container)
        ruffleRendererButton = view.findViewById(R.id.ruffle_renderer_btn)
        ruffleQualityButton = view.findViewById(R.id.ruffle_quality_btn)
        ruffleScaleModeButton = view.findViewById(R.id.ruffle_scale_mode_btn)
        ruffleLetterboxButton = view.findViewById(R.id.ruffle_letterbox_btn)
        ruffleLoadBehaviorButton = view.findViewById(R.id.ruffle_load_behavior_btn)

        onScreenMenu7Content.visibility = View.GONE
        // All five Ruffle choice buttons use SettingsChoiceListener and are told apart by the last
        // argument, 0 to 4, paired with their own key and label lists.
        onScreenMenu7Container.setOnClickListener(CollapseToggleListener(onScreenMenu7Content, onScreenMenu7Chevron, 0))

        val rendererSpinner = mapOf(
                "auto" to R.string.auto,
                "opengl" to R.string.opengl,
                "vulkan" to R.string.vulkan)
        val renderer = rendererSpinner.keys.toList()
        // values.map walks the map in the same order as keys.toList(), so renderer[i] and
        // rendererLabels[i] describe the same option.
        val rendererLabels = rendererSpinner.values.map { requireContext().resources.getString(it) }
        ruffleRendererButton.setOnClickListener(SettingsChoiceListener(
                this, renderer, settings, rendererLabels, 0))

        val qualitySpinner = mapOf(
                "low" to R.string.low,
                "medium" to R.string.medium,
                "high" to R.string.high,
                "best" to R.string.best,
        )
        val qualityKey = qualitySpinner.keys.toList()
        val qualityLabels = qualitySpinner.values.map { requireContext().resources.getString(it) }
        ruffleQualityButton.setOnClickListener(SettingsChoiceListener(this, qualityKey, settings, qualityLabels, 1))

        val scaleModeSpinner = mapOf(
                "exactfit" to R.string.exact_fit,
                "noborder" to R.string.no_border,
                "noscale" to R.string.no_scale,
                "showall" to R.string.show_all,
        )
        val scaleModeKey = scaleModeSpinner.keys.toList()
        val scaleModeLabels = scaleModeSpinner.values.map { requireContext().resources.getString(it) }
        ruffleScaleModeButton.setOnClickListener(SettingsChoiceListener(this, scaleModeKey, settings, scaleModeLabels, 2))

        val letterboxSpinner = mapOf(
                "on" to R.string.on,
                "off" to R.string.off)
        val letterboxKey = letterboxSpinner.keys.toList()
        val letterboxLabels = letterboxSpinner.values.map { requireContext().resources.getString(it) }
        ruffleLetterboxButton.setOnClickListener(SettingsChoiceListener(this, letterboxKey, settings, letterboxLabels, 3))

        val loadBehaviorSpinner = mapOf(
                "streaming" to R.string.streaming,
                "delayed" to R.string.delayed,
                "blocking" to R.string.blocking,
        )
        val loadBehaviorKey = loadBehaviorSpinner.keys.toList()
        val loadBehaviorLabels = loadBehaviorSpinner.values.map { requireContext().resources.getString(it) }
        ruffleLoadBehaviorButton.setOnClickListener(SettingsChoiceListener(this, loadBehaviorKey, settings, loadBehaviorLabels, 4))

        val fab = view.findViewById<FloatingActionButton>(R.id.advanced_menu)
        GameUtils.applyViewFocusStyle(fab)
        val resetDefault = view.findViewById<Button>(R.id.reset_to_default)
        GameUtils.applyViewFocusStyle(resetDefault)
        resetDefault.setOnClickListener(SettingsClickListener(settings, this))
        val complex = view.findViewById<Button>(R.id.import_game)
        GameUtils.applyViewFocusStyle(complex)
        // lustLevel holds the three keys rpgmxp, rpgmvx and rpgmvxace in that order, and it goes
        // to the listener together with the button itself.
        val lustLevel = listOf("rpgmxp", "rpgmvx", "rpgmvxace")

        complex.setOnClickListener(ListActionClickListener(this, complex, lustLevel, 2))

        val paidApps = view.findViewById<Button>(R.id.multiplayer_server)
        GameUtils.applyViewFocusStyle(paidApps)
        paidApps.setOnClickListener(SettingsMenuClickListener(this, 1))

        // Fill the views with the current settings on the main thread
        val task = CoroutineScope(Dispatchers.Main)
        // Dispatchers.Main posts the block instead of running it inline, so population starts
        // after this method returns and after every listener, the fab's included, is in place. The
        // handler logs any exception thrown while populating, so a failure there does not crash
        // the app.
        task.launch(CoroutineExceptionHandler { _, e -> Log.e("SettingsFragment", "Failed to fill settings views", e) }) {
            // The key and label lists are passed in pairs in the same order they were built above,
            // so each index still maps a stored key to its shown label.
            populateSettingsViews(
                stringArray, settings, labels, Key, OutLabels,
                alignKey, alignLabels, renderer, rendererLabels, qualityKey, qualityLabels,
                scaleModeKey, scaleModeLabels, letterboxKey, letterboxLabels,
                loadBehaviorKey, loadBehaviorLabels
            )
        }
        fab.setOnClickListener(SettingsMenuClickListener(this, 0))
        return view
    }

    /**
     * With a null game this uses the global settings. Otherwise it loads that game's own settings
     * and falls back to the global ones when SettingsFactory.load returns null.
     */
    fun applySettings(cg: Game?) {
        val settings = if (cg == null) {
            AppHelpers.getSettings()
        } else {
            SettingsFactory.load(cg) ?: AppHelpers.getSettings()
        }
        // Posting to the main looper lets this method be called from any thread, because the views
        // are only touched on the main thread. Even a call from the main thread is deferred until
        // the current message finishes.
        val handlerSettings = Handler(Looper.getMainLooper())
        // The runnable gets this fragment together with the settings resolved above and applies
        // them later.
        handlerSettings.post(SettingsSyncRunnable(this,1,settings))
    }
}
