/*
 * Turns a ThemeConfig into the two inputs the overlay styles are chosen by: a background variant
 * and an accent color. resolveThemeColor takes the accent from the config, the device accent or
 * the wallpaper, and falls back to R.color.youDominantColor whenever a source fails. toHexString
 * then snaps that accent to a 15-step grid so it can name a style resource.
 */
package cyou.joiplay.commons.theme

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
import cyou.joiplay.commons.theme.ThemeManager.ThemeConfig
import java.util.Locale
import kotlin.math.roundToInt

object Colors {
    enum class BackgroundVariant { Day, Night, Amoled }

    /**
     * Theme names "day", "night" and "amoled" map directly, and "default" is always Night. A null
     * config or any other name follows the activity's night-mode bits.
     */
    fun resolveBackgroundVariant(activity: Activity, config: ThemeConfig?): BackgroundVariant {
        return when (config?.theme) {
            "day" -> BackgroundVariant.Day
            "night" -> BackgroundVariant.Night
            "amoled" -> BackgroundVariant.Amoled
            "default" -> BackgroundVariant.Night

            else -> {
                when (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    // An undefined mode (0) counts as night, so only an explicit UI_MODE_NIGHT_NO
                    // gives Day.
                    0, Configuration.UI_MODE_NIGHT_YES -> BackgroundVariant.Night
                    Configuration.UI_MODE_NIGHT_NO -> BackgroundVariant.Day
                    else -> BackgroundVariant.Night
                }
            }
        }
    }

    // Snaps each channel to a multiple of 15 and formats the color as uppercase RRGGBB
    fun toHexString(color: Int): String {
        // Each channel becomes round(c / 15) * 15 and stays within 0..255, since 255 / 15 is
        // exactly 17. For example, rgb(200, 100, 8) becomes 195, 105, 15.
        val quantized = Color.rgb(
            (Color.red(color) / 15.0f).roundToInt() * 15,
            (Color.green(color) / 15.0f).roundToInt() * 15,
            (Color.blue(color) / 15.0f).roundToInt() * 15
        )
        // The mask drops the alpha byte so exactly six digits remain; the example above formats as
        // C3690F.
        return String.format("%06X", quantized and 0xffffff).uppercase(Locale.US)
    }

    /**
     * For "day", "night", "amoled" and unknown names, primaryColor is parsed as hex, so the accent
     * comes from the config.
     */
    fun resolveThemeColor(context: Activity, config: ThemeConfig?): Int {
        return when (config?.theme) {
            null -> {
                ContextCompat.getColor(context, R.color.youDominantColor)
            }

            "system" -> {
                try {
                    val themeContextWrapper = ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault);
                    val typedValue = TypedValue()
                    // colorAccent is resolved against the device default theme rather than the
                    // activity's own theme, so the platform accent is read.
                    themeContextWrapper.theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true)

                    typedValue.data
                } catch (e: Exception) {
                    Log.d("ThemeManager", Log.getStackTraceString(e))
                    ContextCompat.getColor(context, R.color.youDominantColor)
                }
            }

            "wallpaper" -> {
                try {
                    // A missing wallpaper drawable, or any exception while reading it, falls back
                    // to the bundled color.
                    WallpaperManager.getInstance(context).drawable?.toBitmap()?.let { quantizeBitmapColor(it) }
                        ?: ContextCompat.getColor(context, R.color.youDominantColor)
                } catch (e: Exception) {
                    Log.d("ThemeManager", Log.getStackTraceString(e))
                    ContextCompat.getColor(context, R.color.youDominantColor)
                }
            }

            "default" -> {
                ContextCompat.getColor(context, R.color.youDominantColor)
            }
            else -> {
                try {
                    // config cannot be null here because a null config matched the first branch. A
                    // malformed primaryColor makes parseColor throw, and the fallback color is
                    // used.
                    Color.parseColor("#${config!!.primaryColor}")
                } catch (e: Exception) {
                    Log.d("ThemeManager", Log.getStackTraceString(e))
                    ContextCompat.getColor(context, R.color.youDominantColor)
                }
            }
        }
    }

    fun quantizeBitmapColor(bitmap: Bitmap): Int {
        val copy = Bitmap.createScaledBitmap(bitmap, 1, 1, true)
        // The single pixel of the filtered 1x1 scale is sampled. It is snapped to the same 15-step grid as
        // toHexString.
        val color = copy.getPixel(0, 0)
        val r = (Color.red(color) / 15.0f).roundToInt() * 15
        val g = (Color.green(color) / 15.0f).roundToInt() * 15
        val b = (Color.blue(color) / 15.0f).roundToInt() * 15
        // Color.rgb makes the result opaque, discarding the pixel's alpha.
        return Color.rgb(r, g, b)
    }
}
