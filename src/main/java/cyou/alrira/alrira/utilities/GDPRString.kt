package cyou.alrira.alrira.utilities

import kotlinx.serialization.Serializable

@Serializable
data class GDPRString(val value: String)
