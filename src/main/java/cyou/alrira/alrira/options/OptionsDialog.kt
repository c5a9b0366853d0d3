/*
 * Builds a game's option rows in memory and shows them in a scrollable dialog. An Options for the
 * game gets six items, each read from the game's settings. One row is inflated per entry in
 * options.options. Switches and buttons write the player's choices straight into their OptionItem.
 * Only the OK button passes the same Options object to SaveOptionsCallback, so every row edits the
 * state that the save reads.
 */
package cyou.alrira.alrira.options

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.AppHelpers
import app.dialogs.ChoiceClickListener
import app.dialogs.DialogClickListener
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import cyou.alrira.alrira.R
import cyou.alrira.alrira.adapters.SaveOptionsCallback
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.options.Options.ControlType
import cyou.alrira.alrira.options.Options.OptionItem
import cyou.alrira.alrira.options.Options.OptionType
import cyou.alrira.alrira.utilities.AppConstants
import cyou.alrira.commons.models.Game
import cyou.alrira.commons.models.getBooleanSetting
import cyou.alrira.commons.models.getStringSetting

/**
 * The per-game menu's options row: the game's own settings that its launch reads (the Essentials
 * scripts) and the RPG window size and font, each in the row layout Options names for its control,
 * starting from the game's settings (else the global ones). Saving writes them into the game's own
 * settings file (SaveOptionsCallback).
 */
fun showOptionsDialog(context: Context, game: Game) {
    val options = Options(game)
    // SettingsFactory.load gives null when the game has no settings of its own, and the global
    // settings are read instead.
    val settings = SettingsFactory.load(game) ?: AppHelpers.getSettings()
    // Each essentials item is a boolean switch under the "essentials" group, starting from the
    // stored flag or from the given default when none is stored.
    val essentials = { name: String, default: Boolean, title: Int ->
        OptionItem(name, getBooleanSetting(settings.essentials, name, default), OptionType.Boolean,
            ControlType.Switch, "essentials", title, R.string.enable_disable)
    }
    val items = listOf(
        essentials("pokefix", true, R.string.settings_simple_mode_alt),
        essentials("inorifix", true, R.string.settings_swipe_menu),
        essentials("pokeinput", false, R.string.settings_hotspot),
        essentials("disableautotiles", true, R.string.settings_easy_comm),
        OptionItem("windowSize", getStringSetting(settings.rpg, "windowSize", "640x480"), OptionType.String,
            ControlType.SingleChoiceDialog, "rpg", R.string.settings_window_size, R.string.select_one, AppConstants.resolutions),
        OptionItem("customFont", getStringSetting(settings.rpg, "customFont", ""), OptionType.String,
            ControlType.FileSelection, "rpg", R.string.settings_custom_font, R.string.choose_file),
    )
    // Items are keyed by name, so an item with a name already in the map replaces the earlier one.
    for (item in items) options.options[item.name] = item

    val rows = LinearLayout(context)
    rows.orientation = LinearLayout.VERTICAL
    // Rows are built for every entry in the map, including any that Options(game) already held.
    for (option in options.options.values) {
        // getValue throws if a control type has no layout. Inflating with rows as the parent but
        // not attached gives the row LinearLayout params, and addView attaches it below.
        val row = LayoutInflater.from(context).inflate(options.layoutsByControlType.getValue(option.controlType), rows, false)
        row.findViewById<TextView>(R.id.option_title).setText(option.titleRes)
        row.findViewById<TextView>(R.id.option_text).setText(option.textRes)
        if (option.controlType == ControlType.Switch) {
            val switch = row.findViewById<SwitchMaterial>(R.id.option_switch)
            // The cast holds because every Switch item here is built by the essentials lambda with
            // a Boolean value.
            switch.isChecked = option.value as Boolean
            // Toggling updates the item at once, so OK saves whatever the switch shows.
            switch.setOnCheckedChangeListener { _, checked -> option.value = checked }
        } else {
            val button = row.findViewById<MaterialButton>(R.id.option_button)
            // An empty custom font shows as an empty button label.
            button.text = option.value.toString()
            // Window size opens the single-choice list. Every other button control, here the
            // font's FileSelection, opens DialogClickListener.
            button.setOnClickListener(if (option.controlType == ControlType.SingleChoiceDialog)
                ChoiceClickListener(option, row, options, button, 0) else DialogClickListener(0, row, options, option))
        }
        rows.addView(row)
    }

    MaterialDialog(context).show {
        title(2131886760)
        customView(view = rows, scrollable = true)
        // Cancel hands nothing to SaveOptionsCallback, so edits made before it are not saved.
        positiveButton(R.string.ok, click = SaveOptionsCallback(options))
        negativeButton(R.string.cancel)
    }
}
