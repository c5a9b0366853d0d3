// Stand-in for the AppIntro library (com.github.appintro), written for this project: only the
// members the app calls. AppIntro 6 is not served by any registry this build can reach.
package com.github.appintro

/**
 * A slide that can keep the user from moving on. [AppIntro] asks [isPolicyRespected] before going
 * forward and calls [onUserIllegallyRequestedNextPage] when it is false.
 */
interface SlidePolicy {
    val isPolicyRespected: Boolean

    fun onUserIllegallyRequestedNextPage()
}
