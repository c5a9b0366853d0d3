/*
 * Holds the banner image, interstitial image and target URL of one ad.
 */
package cyou.alrira.alrira.utilities

data class Ad(
    val bannerImage: String,
    val interstitialImage: String,
    val targetUrl: String
)
