/*
 * Adapts a Kotlin Function1 to java.util.function.Consumer by passing each accepted value to it.
 * Both mode branches behave the same, casting the function to GameListCallback, so any other
 * Function1 throws ClassCastException on accept.
 */
package cyou.alrira.alrira.adapters;

import java.util.function.Consumer;
import kotlin.jvm.functions.Function1;

public final class ForwardingConsumer implements Consumer {
  public final int mode;
  public final Function1 target;

  public ForwardingConsumer(Function1 function, int mode) {
    this.mode = mode;
    this.target = function;
  }

  @Override
  public final void accept(Object obj) {
    switch (this.mode) {
      case 0:
        ((GameListCallback) this.target).invoke(obj);
        return;
      default:
        ((GameListCallback) this.target).invoke(obj);
        return;
    }
  }
}
