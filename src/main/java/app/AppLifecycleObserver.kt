package app

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import cyou.alrira.alrira.AlriRa

/**
 * debugMode is true only between start or resume and the next pause or stop.
 */
class AppLifecycleObserver : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {}

    override fun onStart(owner: LifecycleOwner) {
        AlriRa.debugMode = true
    }

    override fun onResume(owner: LifecycleOwner) {
        AlriRa.debugMode = true
    }

    override fun onPause(owner: LifecycleOwner) {
        AlriRa.debugMode = false
    }

    override fun onStop(owner: LifecycleOwner) {
        AlriRa.debugMode = false
    }
}
