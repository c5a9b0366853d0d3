/*
 * Holds one game entry as a mutable record that kotlinx.serialization can encode and java.io
 * serialization can also write.
 */
package cyou.alrira.commons.models

import kotlinx.serialization.Serializable

/**
 * Only title, id, folder and type lack defaults, so decoding input that omits one of them fails;
 * version and parentGame default to an empty string, not null.
 */
@Serializable
data class Game(
    var title: String,
    var id: String,
    var folder: String,
    var execFile: String? = null,
    var icon: String? = null,
    var version: String? = "",
    var type: String,
    var scoped: Boolean? = false,
    var date: Long? = 0L,
    var playCount: Int? = 0,
    var isFolder: Boolean? = false,
    var parentGame: String? = "",
) : java.io.Serializable
