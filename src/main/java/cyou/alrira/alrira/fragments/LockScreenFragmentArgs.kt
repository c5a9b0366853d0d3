/*
 * Rebuilds the lock screen's navigation arguments from a Bundle, where enableSetup is read if the
 * key exists and false otherwise.
 */
package cyou.alrira.alrira.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments passed to the lock screen fragment.
 */
data class LockScreenFragmentArgs(public val enableSetup: Boolean) : NavArgs {
  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): LockScreenFragmentArgs {
      // Set before any read so that the bundle uses this class's loader.
      bundle.classLoader = LockScreenFragmentArgs::class.java.classLoader
      val __enableSetup : Boolean
      if (bundle.containsKey("enableSetup")) {
        __enableSetup = bundle.getBoolean("enableSetup")
      } else {
        __enableSetup = false
      }
      return LockScreenFragmentArgs(__enableSetup)
    }
  }
}
