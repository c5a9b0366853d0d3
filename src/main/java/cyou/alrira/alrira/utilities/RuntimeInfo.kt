/*
 * Describes one installable runtime package, serializable with kotlinx.serialization, including
 * its version, minimum SDK, supported ABIs and types, and download links.
 */
package cyou.alrira.alrira.utilities

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeInfo(
    val label: String,
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val minSDK: Int,
    val supportedABIs: List<String>,
    val supportedTypes: List<String>,
    val supportedVersion: String,
    val downloadLinks: List<String>
) {
    /**
     * Secondary constructor for callers that omit the minimum SDK; it fills minSDK with 0.
     */
    constructor(label: String, packageName: String, versionCode: Int, versionName: String, supportedABIs: List<String>, supportedTypes: List<String>, supportedVersion: String, downloadLinks: List<String>) : this(
        label,
        packageName,
        versionCode,
        versionName,
        0,
        supportedABIs,
        supportedTypes,
        supportedVersion,
        downloadLinks
    )
}
