package config

/**
 * The HTML player's settings (HTMLActivity, NwjsApi): HTMLActivity's defaults, then the values
 * loader.SettingsReader takes from the launch's settings and the game's configuration.json.
 */
class HtmlSettings {
    var cheats = true
    var screenTimeout = 0
    var debug = false
    var copyText = false
    var webgl = true
    var uselocalsaves = true
    var customUserAgent = false
    var allowExternalModules = false
    var usePIXI6 = false
    var updateCoreScript = false
    var primaryToggle = true
    var secondaryToggle = true
    var downscaleBitmaps = true
    var transpileEnabled = false
}
