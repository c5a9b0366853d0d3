package cyou.alrira.alrira.activities;

import android.util.Log;

/**
 * Callback that only logs a failed URI lookup, then returns Unit.
 */
public final class UriFailureLogger implements d2.a_2 {
  public UriFailureLogger() {}

  @Override
  public final Object invoke() {
    int i = FileManagerActivity.unused;
    Log.d("FileManager", "Failed to get uri");
    return kotlin.Unit.INSTANCE;
  }
}
