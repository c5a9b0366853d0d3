/*
 * Applies the app's theme to an Activity in two stages: ThemeStyles picks a base style resource
 * for the configured theme name, then ThemeResolver supplies a dominant color and a day or night
 * variant whose names select two overlay styles applied on top. applyTheme runs both stages and
 * can force the night theme by first writing into the caller's ThemeConfig, while applyOverlays
 * repeats only the overlay stage. Unless night is forced, both return early for the "system",
 * "wallpaper" and "default" themes on API 31 and later. Exceptions are logged under the
 * "ThemeManager" tag rather than thrown.
 */
package app.theme

import android.app.Activity
import android.os.Build
import android.util.Log

import cyou.joiplay.commons.R
import cyou.joiplay.commons.theme.Colors.BackgroundVariant
import cyou.joiplay.commons.theme.ThemeManager.ThemeConfig

import java.util.Locale

object ThemeApplier {
    
    fun applyTheme(context: Activity, config: ThemeConfig?, forceNight: Boolean) {
        // Forcing night writes into the caller's config, so later reads of it, including those by
        // ThemeResolver below, see the night theme and these colors; with a null config nothing is
        // written and the base style falls back to the dark one.
        if (forceNight) {
            config?.theme = "night"
            config?.dominantColor = "0E2831"
            config?.secondaryColor = "1E3F59"
        }
        
        // On Android 12 and later these themes are left unchanged.
        if (!forceNight) {
            when (config?.theme) {
                "wallpaper" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
                }
                "system" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
                }
                "default" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
                }
            }
        }
        
        // A failed style lookup still leaves a base style, the dark theme, so overlay application
        // can continue.
        val style = try {
            ThemeStyles.resolveStyle(context, config?.theme)
        } catch (e: Exception) {
            try {
                Log.d("ThemeManager", Log.getStackTraceString(e))
                R.style.YouTheme_Dark
            } catch (e2: Exception) {
                Log.d("ThemeManager", Log.getStackTraceString(e2))
                return
            }
        }
        
        try {
            context.setTheme(style)
            // Worked example: a dominant color with channels 200, 250 and 7 is quantized by
            // toHexString to 195, 255 and 0, giving "c3ff00", so the overlays looked up are named
            // like "style/YouNeutralDarkOverlay_c3ff00".
            val color = ThemeResolver.toHexString(ThemeResolver.resolveDominantColor(context, config)).lowercase(Locale.ROOT)
            Log.d("ThemeManager", "Dominant Color: #$color")
            
            val variant = ThemeResolver.resolveVariant(context, config)
            // Amoled shares the dark overlays with Night; only the base style chosen above differs
            // between them.
            val overlayOptions = when (variant) {
                BackgroundVariant.Day -> listOf(
                    "style/YouNeutralLightOverlay_$color",
                    "style/YouAccentLightOverlay_$color"
                )
                BackgroundVariant.Night, BackgroundVariant.Amoled -> listOf(
                    "style/YouNeutralDarkOverlay_$color",
                    "style/YouAccentDarkOverlay_$color"
                )
            }
            
            overlayOptions.forEach { styleName ->
                Log.d("ThemeManager", "Applying style: $styleName")
                // Styles are found by name at runtime, so the overlay names depend on the
                // quantized color string built above; the accent overlay is applied after the
                // neutral one with force set, so it overrides any attribute both define.
                val resId = context.resources.getIdentifier(styleName, null, context.packageName)
                context.theme.applyStyle(resId, true)
            }
        } catch (e: Exception) {
            Log.d("ThemeManager", Log.getStackTraceString(e))
        }
    }
    
    fun applyOverlays(activity: Activity, config: ThemeConfig?) {
        // API level 31 is the same cutoff as Build.VERSION_CODES.S in applyTheme; any other theme
        // name, including null, always gets overlays.
        val shouldApply = when (config?.theme) {
            "system" -> Build.VERSION.SDK_INT < 31
            "wallpaper" -> Build.VERSION.SDK_INT < 31
            "default" -> Build.VERSION.SDK_INT < 31
            else -> true
        }
        
        if (!shouldApply) return
        
        try {
            // Unlike applyTheme, no base style is set here, so the overlays are layered onto
            // whatever theme the activity already has.
            val color = ThemeResolver.toHexString(ThemeResolver.resolveDominantColor(activity, config)).lowercase(Locale.ROOT)
            val variant = ThemeResolver.resolveVariant(activity, config)
            val overlays = when (variant) {
                BackgroundVariant.Day -> listOf(
                    "style/YouNeutralLightOverlay_$color",
                    "style/YouAccentLightOverlay_$color"
                )
                BackgroundVariant.Night, BackgroundVariant.Amoled -> listOf(
                    "style/YouNeutralDarkOverlay_$color",
                    "style/YouAccentDarkOverlay_$color"
                )
            }
            
            overlays.forEach { styleName ->
                val resId = activity.resources.getIdentifier(styleName, null, activity.packageName)
                activity.theme.applyStyle(resId, true)
            }
        } catch (e: Exception) {
            Log.d("ThemeManager", Log.getStackTraceString(e))
        }
    }
}
