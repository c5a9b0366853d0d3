/*
 * Runnable that performs one of four deferred tasks chosen by the mode passed in, casting the
 * stored target to the type that task needs.
 */
package cyou.alrira.alrira.adapters;

import cyou.alrira.alrira.utilities.RuntimeInstaller;

public final class DeferredAction implements Runnable {
  public final int mode;
  public final Object target;

  public DeferredAction(Object obj, int i) {
    this.mode = i;
    this.target = obj;
  }

  @Override
  public final void run() {
    // Modes 0 to 2 expect a FileManagerAdapter, mode 2 redrawing every row; any other mode expects
    // a RuntimeInstaller, and a mismatched target throws ClassCastException.
    switch (this.mode) {
      case 0:
        FileManagerAdapter$onAttachedToRecyclerView$1.a((FileManagerAdapter) this.target);
        return;
      case 1:
        FileManagerAdapter$onBindViewHolder$1$1.d((FileManagerAdapter) this.target);
        return;
      case 2:
        ((FileManagerAdapter) this.target).notifyDataSetChanged();
        return;
      default:
        GameListAdapter$startGame$1.d((RuntimeInstaller) this.target);
        return;
    }
  }
}
