// Stand-in for the AppIntro library (com.github.appintro), written for this project: only the
// members the app calls. AppIntro 6 is not served by any registry this build can reach.
package com.github.appintro

/** How [AppIntro] moves the slides' views while paging. */
sealed class AppIntroPageTransformerType {
    /**
     * The title, image and description of an [AppIntroFragment] slide move at their own speeds:
     * each factor scales the extra shift of that view against the page (negative: the other way).
     */
    class Parallax(
        val titleParallaxFactor: Double = 1.0,
        val imageParallaxFactor: Double = -1.0,
        val descriptionParallaxFactor: Double = 2.0,
    ) : AppIntroPageTransformerType()
}
