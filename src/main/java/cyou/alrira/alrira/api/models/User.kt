/*
 * Serializable user account record with id, name, password and key.
 */
package cyou.alrira.alrira.api.models

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val user_id: Int,
    val user_name: String,
    val user_password: String,
    val user_key: String
)
