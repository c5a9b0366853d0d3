/*
 * Turns a ThemeConfig into the two values ThemeApplier needs: a background variant and a dominant
 * color. Depending on the theme name, the color comes from the app's color resource, the device
 * default theme's accent, a one-pixel average of the wallpaper, or the config's own hex string,
 * and each failure falls back to the resource color. toHexString then quantizes a color into the
 * six-digit suffix used to find overlay styles.
 */
package app.theme

import android.app.Activity
import android.app.WallpaperManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.util.TypedValue

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import cyou.joiplay.commons.R
import cyou.joiplay.commons.theme.Colors.BackgroundVariant
import cyou.joiplay.commons.theme.ThemeManager.ThemeConfig

import java.util.Locale
import kotlin.math.roundToInt

object ThemeResolver {
    
    fun resolveVariant(activity: Activity, config: ThemeConfig?): BackgroundVariant {
        return when (config?.theme) {
            "day" -> BackgroundVariant.Day
            "night" -> BackgroundVariant.Night
            "amoled" -> BackgroundVariant.Amoled
            "default" -> BackgroundVariant.Night
            else -> {
                // Null, "system", "wallpaper" and any unknown name follow the device night mode;
                // an undefined night mode counts as Night, since only UI_MODE_NIGHT_NO yields Day.
                val uiMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                if (uiMode == Configuration.UI_MODE_NIGHT_NO) BackgroundVariant.Day else BackgroundVariant.Night
            }
        }
    }
    
    fun resolveDominantColor(context: Activity, config: ThemeConfig?): Int {
        return when (config?.theme) {
            // This branch also covers a non-null config whose theme is null, because config?.theme
            // is null either way.
            null -> ContextCompat.getColor(context, R.color.youDominantColor)
            "system" -> {
                try {
                    val typedValue = TypedValue()
                    // Wrapping in Theme_DeviceDefault reads the device default accent rather than
                    // the app theme's, and resolving references leaves the final value in
                    // typedValue.data.
                    ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault).getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true)
                    typedValue.data
                } catch (e: Exception) {
                    Log.d("ThemeManager", Log.getStackTraceString(e))
                    ContextCompat.getColor(context, R.color.youDominantColor)
                }
            }
            "wallpaper" -> {
                try {
                    val wallpaperManager = WallpaperManager.getInstance(context)
                    var bitmap: Bitmap? = null
                    // With no wallpaper drawable the bitmap stays null and the resource color is
                    // used instead.
                    val d = wallpaperManager.getDrawable()
                    if (d != null) {
                        bitmap = d.toBitmap()
                    }
                    if (bitmap != null) {
                        // Scaling down to a single filtered pixel blends the wallpaper, so the
                        // pixel read below is a sampled average of the wallpaper.
                        val sampledBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true)
                        val dominantColor = sampledBitmap.getPixel(0, 0)
                        // Channels are rounded to multiples of 15.
                        val red = (Color.red(dominantColor) / 15f).roundToInt() * 15
                        val green = (Color.green(dominantColor) / 15f).roundToInt() * 15
                        val blue = (Color.blue(dominantColor) / 15f).roundToInt() * 15
                        Color.rgb(red, green, blue)
                    } else {
                        ContextCompat.getColor(context, R.color.youDominantColor)
                    }
                } catch (e: Exception) {
                    Log.d("ThemeManager", Log.getStackTraceString(e))
                    ContextCompat.getColor(context, R.color.youDominantColor)
                }
            }
            "default" -> ContextCompat.getColor(context, R.color.youDominantColor)
            else -> {
                try {
                    // Reaching this branch means config?.theme was non-null, so config itself is
                    // non-null; a string that Color.parseColor rejects falls back to the resource
                    // color.
                    Color.parseColor("#${config!!.dominantColor}")
                } catch (e: Exception) {
                    Log.d("ThemeManager", Log.getStackTraceString(e))
                    ContextCompat.getColor(context, R.color.youDominantColor)
                }
            }
        }
    }
    
    fun toHexString(color: Int): String {
        // This is the same quantization as the wallpaper branch, so a color that is already
        // quantized passes through unchanged.
        val red = (Color.red(color) / 15f).roundToInt() * 15
        val green = (Color.green(color) / 15f).roundToInt() * 15
        val blue = (Color.blue(color) / 15f).roundToInt() * 15
        // Masking with 0xFFFFFF drops the alpha byte and %06X pads with zeros, so the result is
        // always six uppercase hex digits; for example, channels 0, 30 and 255 give "001EFF".
        return String.format("%06X", 0xFFFFFF and Color.rgb(red, green, blue)).uppercase(Locale.US)
    }
}
