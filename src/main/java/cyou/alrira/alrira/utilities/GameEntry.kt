/*
 * Holds one game entry's data, which kotlinx.serialization can decode with defaults filling absent
 * fields; java.io.Serializable lets it also go through Java serialization. Only id, title and
 * version are required.
 */
package cyou.alrira.alrira.utilities

import kotlinx.serialization.Serializable

@Serializable
data class GameEntry(
    val id: String,
    val title: String,
    val version: String,
    val developer: String? = "",
    val tags: String? = "",
    val prefixes: String = "",
    val views: Int? = 0,
    val rating: Double? = 0.0,
    val cover: String? = "",
    val suggested: Int? = 0,
    val date: Long? = 0,
    val other: String? = "",
    val links: String = "[]",
    val frating: Float? = 0f,
    val flikes: Long? = 0,
    val fviews: Long? = 0,
) : java.io.Serializable
