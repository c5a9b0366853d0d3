package cyou.alrira.alrira.utilities

/**
 * A runtime version number together with its classification.
 */
data class VersionInfo(val version: Double, val type: LauncherUtils.VersionType) {
    /**
     * The output starts with "Version" rather than the class name, e.g. "Version(version=7.4,
     * type=...)".
     */
    override fun toString(): String {
        return "Version(version=$version, type=$type)"
    }
}
