/*
 * Describes a game as decoded from an archive's manifest.json; every field is required, and only
 * description accepts null.
 */
package cyou.alrira.alrira.installer

import kotlinx.serialization.Serializable

@Serializable
data class Manifest(
    val id: String,
    val name: String,
    val version: String,
    val description: String?,
    val icon: String,
    val executable: String,
    val type: String,
)
