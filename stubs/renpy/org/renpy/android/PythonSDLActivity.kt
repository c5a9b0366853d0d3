// Stand-in for the Ren'Py runtime host's activity (org.renpy.android), written for this project: the
// host program that runs a Ren'Py game is not rebuilt. PermissionActivity hands the game to it.
package org.renpy.android

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** Shows the game it was handed (the "game" extra, Game JSON) instead of running it. */
class PythonSDLActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra("game") })
    }
}
