/*
 * Holds the feedback sheet's answers and its three satisfaction choices. The defaults describe an
 * unanswered sheet: no satisfaction, both ratings 0 and an empty comment.
 */
package data.models

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SentimentDissatisfied
import androidx.compose.material.icons.filled.SentimentNeutral
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.serialization.Serializable

/**
 * Answers of the feedback sheet, kept in the feedback store until sent.
 */
@Serializable
data class Feedback(
    val satisfaction: RatingEnum? = null,
    val question2Rating: Int = 0,
    val question3Rating: Int = 0,
    val comment: String = "",
)

/**
 * Serialized by constant name, so a stored Feedback keeps BAD, NEUTRAL or GOOD and never writes
 * the icon.
 */
@Serializable
enum class RatingEnum(val icon: ImageVector) {
    BAD(Icons.Default.SentimentDissatisfied),
    NEUTRAL(Icons.Default.SentimentNeutral),
    GOOD(Icons.Default.SentimentSatisfied),
}
