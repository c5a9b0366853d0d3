package cyou.alrira.alrira.utilities;

/**
 * Empty abstract base class that declares no members or behavior.
 */
public abstract class UtilityBase {
}
