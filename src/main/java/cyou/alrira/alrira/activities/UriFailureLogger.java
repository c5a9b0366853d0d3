/*
 * Kotlin no-argument callback that writes a debug line under the FileManager tag saying a uri was
 * not obtained, then returns Unit.
 */
package cyou.alrira.alrira.activities;

import android.util.Log;

public final class UriFailureLogger implements kotlin.jvm.functions.Function0<kotlin.Unit> {
  public UriFailureLogger() {}

  @Override
  public final kotlin.Unit invoke() {
    Log.d("FileManager", "Failed to get uri");
    return kotlin.Unit.INSTANCE;
  }
}
