package cyou.alrira.alrira.adapters

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import cyou.alrira.alrira.models.SettingsFactory
import cyou.alrira.alrira.options.Options

class SaveOptionsCallback(private val options: Options) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        // Starts from stored settings (the game's own, else the global ones), so entries absent
        // from these options keep their values.
        val settings = SettingsFactory.load(options.game) ?: SettingsFactory.load()

        // An option whose parent matches no section below is not saved.
        for (option in options.options.values) {
            val name = option.name

            // Store each option in the settings section named by its parent
            when (option.parent) {
                "others" -> settings.others[name] = Options.toPrimitiveData(option)
                "ruffle" -> settings.ruffle[name] = Options.toPrimitiveData(option)
                "gamepad" -> settings.gamepad[name] = Options.toPrimitiveData(option)
                "app" -> settings.app[name] = Options.toPrimitiveData(option)
                "rpg" -> settings.rpg[name] = Options.toPrimitiveData(option)
                "html" -> settings.html[name] = Options.toPrimitiveData(option)
                "renpy" -> settings.renpy[name] = Options.toPrimitiveData(option)
                "essentials" -> settings.essentials[name] = Options.toPrimitiveData(option)
            }
        }
        Log.d("Options", settings.toString())
        // Saved once, after every option is applied, under this game.
        SettingsFactory.save(settings, options.game)
    }
}
