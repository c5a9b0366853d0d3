/*
 * Applies a ThemeConfig to an activity by setting a base style and then layering two overlay
 * styles named after the background variant and the quantized accent. applyThemeColors does both
 * steps; applyThemeOverlays repeats only the overlay step on the current theme. On Android 12 and
 * later, both methods do nothing for "system", "wallpaper" and "default". Both log and swallow
 * exceptions, so whatever was applied before a failure stays in place.
 */
package cyou.joiplay.commons.theme

import android.app.Activity
import android.os.Build
import android.util.Log
import cyou.joiplay.commons.R
import cyou.joiplay.commons.theme.Colors.BackgroundVariant
import cyou.joiplay.commons.theme.Colors.resolveBackgroundVariant
import cyou.joiplay.commons.theme.Colors.resolveThemeColor
import cyou.joiplay.commons.theme.Colors.toHexString
import kotlinx.serialization.Serializable
import app.theme.ThemeStyles

object ThemeManager {
    /**
     * With the defaults, a fresh config follows the wallpaper, with primary 212121 and secondary
     * 434343.
     */
    @Serializable
    data class ThemeConfig(
        var theme: String = "wallpaper",
        var primaryColor: String = "212121",
        var secondaryColor: String = "434343"
    ) {
        // The names the rest of the app reads the same three values by: theme, accent and text colour.
        var name: String
            get() = theme
            set(value) { theme = value }
        var dominantColor: String
            get() = primaryColor
            set(value) { primaryColor = value }
        /**
         * color and actionColor are read-only views of primaryColor, so writing primaryColor or
         * dominantColor changes all of them.
         */
        val color: String get() = primaryColor
        val actionColor: String get() = primaryColor
        val textColor: String get() = secondaryColor
    }

    enum class Theme {
        DEFAULT,
        SYSTEM,
        WALLPAPER,
        DAY,
        NIGHT,
        AMOLED,
    }

    fun applyThemeColors(context: Activity, config: ThemeConfig?) {
        // A null config is never dynamic, so it always takes the overlay path.
        val dynamicTheme = config?.theme == "system" || config?.theme == "wallpaper" || config?.theme == "default";
        if (dynamicTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;

        try {
            // If resolveStyle throws, the dark YouTheme style is used as the base instead.
            val theme = try {
                ThemeStyles.resolveStyle(context, config?.theme)
            } catch (e: Exception) {
                Log.d("ThemeManager", Log.getStackTraceString(e))
                R.style.YouTheme_Dark;
            }
            // This call must come before the overlays: applyStyle with force true layers them onto
            // this base, and their attributes replace the base ones.
            context.setTheme(theme)


            // Resource names use lowercase hex, so accent C3690F on a dark variant looks up
            // style/YouAccentDarkOverlay_c3690f.
            val dominantColor = toHexString(resolveThemeColor(context, config)).lowercase()
            Log.d("ThemeManager", "Dominant Color: #$dominantColor")

            val variant = resolveBackgroundVariant(context, config)
            val styleNames = when (variant) {
                BackgroundVariant.Day -> listOf(
                    "YouNeutralLightOverlay",
                    "YouAccentLightOverlay"
                )

                // Amoled shares the dark overlays; only the base style can set it apart from
                // Night.
                BackgroundVariant.Night, BackgroundVariant.Amoled -> listOf(
                    "YouNeutralDarkOverlay",
                    "YouAccentDarkOverlay"
                )
            }

            styleNames.forEach { name ->
                val resourceName = "style/${name}_$dominantColor"
                Log.d("ThemeManager", "Applying style: $resourceName")
                // getIdentifier returns 0 when no style has that name. Both overlays sit inside
                // one try, so an exception on the neutral overlay skips the accent one.
                context.theme.applyStyle(
                    context.resources.getIdentifier(resourceName, null, context.packageName),
                    true
                )
            }

        } catch (e: Exception) {
            Log.d("ThemeManager", Log.getStackTraceString(e))
            return;
        }

    }

    /**
     * Performs the same overlay step without setTheme, for an activity whose base theme is already
     * set.
     */
    fun applyThemeOverlays(context: Activity, config: ThemeConfig?) {
        val dynamicTheme = config?.theme == "system" || config?.theme == "wallpaper" || config?.theme == "default";
        if (dynamicTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;

        try {
            val dominantColor = toHexString(resolveThemeColor(context, config)).lowercase()
            val variant = resolveBackgroundVariant(context, config)
            val styleNames = when (variant) {
                BackgroundVariant.Day -> listOf(
                    "YouNeutralLightOverlay",
                    "YouAccentLightOverlay"
                )

                BackgroundVariant.Night, BackgroundVariant.Amoled -> listOf(
                    "YouNeutralDarkOverlay",
                    "YouAccentDarkOverlay"
                )
            }

            styleNames.forEach { name ->
                val resourceName = "style/${name}_$dominantColor"
                context.theme.applyStyle(
                    context.resources.getIdentifier(resourceName, null, context.packageName),
                    true
                )
            }
        } catch (e: Exception) {
            Log.d("ThemeManager", Log.getStackTraceString(e))
            return;

        }

    }
}
