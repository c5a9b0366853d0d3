/*
 * Abstract holder that exposes a single shared ActionsCompanion instance, created once when the
 * class loads.
 */
package cyou.alrira.alrira.fragments;

public abstract class ActionsHolder {
    public static final ActionsCompanion Companion = new ActionsCompanion();
}
