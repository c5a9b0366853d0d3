/*
 * Carries one value that may be an int, a string or a boolean, each nullable, serialized under the
 * keys int, string and boolean.
 */
package cyou.alrira.commons.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so under the default decoder configuration every key must be present,
 * even when its value is null.
 */
@Serializable
data class PrimitiveData(
    @SerialName("int")
    val intValue: Int?,
    @SerialName("string")
    val stringValue: String?,
    @SerialName("boolean")
    val booleanValue: Boolean?,
) {
    // Reports the serial names rather than the property names
    override fun toString(): String =
        "PrimitiveData(int=$intValue, string=$stringValue, boolean=$booleanValue)"
}
