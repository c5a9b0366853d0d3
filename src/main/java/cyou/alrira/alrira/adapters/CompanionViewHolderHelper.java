/*
 * Empty class with no members, held by CompanionViewHolder's static Companion field.
 */
package cyou.alrira.alrira.adapters;

public final class CompanionViewHolderHelper {
}
