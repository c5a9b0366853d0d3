/*
 * Serializable review of a game by a user, with separate game and compatibility ratings and text.
 */
package cyou.alrira.alrira.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Review(
    val review_id: Int,
    val user_id: Int,
    val game_id: Int,
    val game_rating: String,
    val game_review: String,
    val compatibility_rating: String,
    val compatibility_review: String,
    val time: String
)
