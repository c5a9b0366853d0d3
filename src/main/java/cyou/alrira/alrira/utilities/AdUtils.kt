/*
 * Downloads a JSON list of banner ads, keeps the entries whose API level, app version, language
 * and content-filter rules fit this device, and shows one at random as a clickable image in a
 * RelativeLayout. loadBanner runs the download on an IO coroutine and passes the chosen Ad through
 * a shared Ref holder to the completion callback. That callback posts either showBanner or a hide
 * step to the main thread. showBanner needs the layout already measured, because it sizes the
 * image from the layout's width.
 */
package cyou.alrira.alrira.utilities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import app.AppHelpers
import coil.imageLoader
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.RoundedCornersTransformation
import coil.transition.Transition
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.commons.models.getBooleanSetting
import java.net.URL
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

object AdUtils {
    data class Ad(val bannerImage: String, val interstitialImage: String, val targetUrl: String)

    fun loadBanner(v: RelativeLayout) {
        v.removeAllViews()

        val displayMetrics = v.context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        /**
         * In landscape (wider than tall) the banner is hidden and no fetch happens.
         */
        if (screenWidth > screenHeight) {
            v.visibility = View.GONE
            return
        }

        v.visibility = View.VISIBLE

        /**
         * Holder shared between the IO coroutine, which sets it, and the completion callback,
         * which reads it; it stays null when no ad qualifies.
         */
        val ad = Ref.ObjectRef<Ad>()

        /**
         * Uncaught coroutine failures post HideBannerTask to the main looper, so the view is only
         * touched on the UI thread.
         */
        class BannerErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                try {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post(HideBannerTask(v))
                } catch (_: Exception) {
                }
            }
        }

        CoroutineScope(Dispatchers.IO).launch(BannerErrorHandler()) {
            val ads = mutableListOf<Ad>()
            val sdkVersion = Build.VERSION.SDK_INT
            // A network or parse error is only logged and leaves the list empty, so the completion
            // callback hides the banner.
            try {
                val url = URL("https://app.example/assets/ads.json")
                val arr = url.readBytes().toString(Charsets.UTF_8)
                val json = JSONArray(arr)
                for (i in 0 until json.length()) {
                    val adData = json.getJSONObject(i)
                    val bannerImage = adData.getString("bannerImage")
                    val interstitialImage = adData.getString("interstitialImage")
                    val targetUrl = adData.getString("targetUrl")
                    // Missing bounds default wide open, e.g. an entry with none of these keys
                    // passes every range check; a blank language matches any locale.
                    val minVersion = adData.optInt("minVersion", 0)
                    val maxVersion = adData.optInt("maxVersion", 999999)
                    val minApi = adData.optInt("minApi", 1)
                    val maxApi = adData.optInt("maxApi", 999)
                    var language = adData.optString("language", "") ?: ""
                    val nsfw = adData.optBoolean("nsfw", false)

                    if (minApi <= sdkVersion && sdkVersion <= maxApi) {
                        // 120023 is the version code of this build
                        if (minVersion <= 120023 && 120023 <= maxVersion) {
                            if (language.isBlank() || language.contentEquals(Locale.getDefault().language)) {
                                // NSFW entries are dropped only when the app's contentFilter
                                // setting is on.
                                if (!nsfw || !getBooleanSetting(AppHelpers.getSettings().app, "contentFilter", false)) {
                                    ads.add(Ad(bannerImage, interstitialImage, targetUrl))
                                }
                            }
                        }
                    }


                }
            } catch (e: Exception) {
                Log.d("AlriRa", "Can't check ads.")
            }

            if (ads.isNotEmpty()) {
                val rand = Random(System.currentTimeMillis())
                // The upper bound of nextInt is exclusive, so with 3 ads n is 0, 1 or 2.
                val n = rand.nextInt(0, ads.size).toInt()
                val a = ads[n]
                ad.element = a
            }
        }.invokeOnCompletion {
            // The banner is shown only when the coroutine finished without error and picked an ad;
            // otherwise the layout is hidden, in both cases on the main thread.
            if (it == null && ad.element != null) {
                val handler = Handler(Looper.getMainLooper())
                handler.post { showBanner(v, ad) }
            } else {
                try {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post{ v.visibility = View.GONE }
                } catch (_: Exception) { }
            }
        }
    }

    fun showBanner(layout: RelativeLayout, ad: Ref.ObjectRef<Ad>) {
        val screenWidth = layout.width
        val imageWidth = screenWidth
        // The height is one fifth of the width, e.g. a 1080 px wide layout gives a 1080×216 image.
        val imageHeight = screenWidth / 5

        val context = layout.context

        val imageView = ImageView(context)

        val layoutParams = RelativeLayout.LayoutParams(imageWidth, imageHeight)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        layoutParams.setMargins(0, 0, 0, 0)

        imageView.layoutParams = layoutParams
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER

        // A tap opens the ad's target URL with whatever app handles ACTION_VIEW; a failure to
        // start it is ignored.
        imageView.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ad.element?.targetUrl))
                layout.context.startActivity(intent)
            } catch (_: Exception) {
            }
        }

        val imageLoader = imageView.context.imageLoader
        val request = ImageRequest.Builder(imageView.context)
            .data(ad.element?.bannerImage)
            .target(imageView)
            .transformations(RoundedCornersTransformation(try {
                // The corner radius dimen is looked up by name through reflection on R.dimen, and
                // the radius falls back to 0 (square corners) if that fails.
                val cornerResource = R.dimen::class.java.getDeclaredField("_6sdp").getInt(null)
                AlriRa.applicationContext.resources.getDimension(cornerResource).roundToInt()
            } catch (_: Exception) {
                0
            }.toFloat()))
            .scale(Scale.FIT)
            .transitionFactory(Transition.Factory.NONE)
            .build()
        // Loading is asynchronous: the view is added right away and filled in when Coil delivers
        // the image.
        imageLoader.enqueue(request)

        layout.addView(imageView)
    }
}
