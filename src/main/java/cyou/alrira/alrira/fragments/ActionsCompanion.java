/*
 * An empty class with no members; its only use here is as the type of ActionsHolder.Companion.
 */
package cyou.alrira.alrira.fragments;

public final class ActionsCompanion {
}
