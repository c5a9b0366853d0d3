package cyou.alrira.alrira.models

import androidx.annotation.ColorInt

import kotlinx.serialization.Serializable

@Serializable
data class Theme(
    @ColorInt val background: Int,
    @ColorInt val accent: Int
)
