/*
 * Renders a scrollable feedback form that collects a satisfaction choice, two 1-to-5 star ratings
 * and a free-text comment, then passes them to the caller as one Feedback. FeedBackComponent keeps
 * all four answers in remembered Compose state. RatingBar holds no state of its own: it only
 * reports the tapped star through a callback, so the parent owns the value and redraws it. The
 * skip action goes straight to onSkip. The submit button and any keyboard action on the comment
 * field both build the Feedback from whatever the state holds at that moment.
 */
package ui.connect.camera.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.feedback_button
import garsarel.composeapp.generated.resources.feedback_comments
import garsarel.composeapp.generated.resources.feedback_description
import garsarel.composeapp.generated.resources.feedback_question1
import garsarel.composeapp.generated.resources.feedback_question2
import garsarel.composeapp.generated.resources.feedback_question3
import garsarel.composeapp.generated.resources.feedback_title
import garsarel.composeapp.generated.resources.skip

import data.models.Feedback
import data.models.RatingEnum

import org.jetbrains.compose.resources.stringResource

import ui.components.BxOutlinedTextField
import ui.components.Button
import ui.components.TitleWithTextAction
import ui.theme.bodySmall
import ui.theme.labelNormal

import unnamed.background500
import unnamed.white
import unnamed.yellow900

/**
 * onSkip defaults to a no-op lambda but also accepts null, and is passed unchanged to
 * TitleWithTextAction. No answer is validated before submitting, so an untouched form sends
 * satisfaction null, both ratings 0 and an empty comment.
 */
@Composable
fun FeedBackComponent(onSkip: (() -> Unit)? = {}, onDone: (Feedback) -> Unit) {
    // Stays null until a satisfaction tile is tapped. Tapping another tile replaces the choice,
    // and nothing in this form sets it back to null.
    var satisfaction by remember { mutableStateOf<RatingEnum?>(null) }
    // 0 means no star chosen. RatingBar only reports 1 to 5, so after the first tap this value
    // stays in that range, and the same holds for question3Rating.
    var question2Rating by remember { mutableStateOf(0) }
    var question3Rating by remember { mutableStateOf(0) }
    var comment by remember { mutableStateOf("") }
    // The lambda reads the delegated state when it is invoked, not when it is created. A submit
    // right after typing therefore includes the latest comment and ratings.
    val onDoneAction = {
        onDone(
            Feedback(
                satisfaction = satisfaction,
                question2Rating = question2Rating,
                question3Rating = question3Rating,
                comment = comment
            )
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TitleWithTextAction(
            title = stringResource(Res.string.feedback_title),
            action = stringResource(Res.string.skip),
            onAction = onSkip
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Text(
            text = stringResource(Res.string.feedback_description),
            style = labelNormal.copy(color = white),
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Text(
            text = stringResource(Res.string.feedback_question1),
            style = labelNormal.copy(color = white),
        )

        Row(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Creates one square tile per RatingEnum entry, in declaration order. weight(1f)
            // splits the row width evenly, and aspectRatio(1f) makes each tile as tall as it is
            // wide. Only the entry equal to satisfaction gets the yellow border. The other tiles
            // keep a transparent border of the same width, so selecting one does not shift the
            // layout.
            RatingEnum.entries.forEach { rating ->
                IconButton(
                    modifier = Modifier
                        .testTag("ratingEnum_${rating.name}")
                        .clip(RoundedCornerShape(8.dp))
                        .background(background500)
                        .weight(1f)
                        .aspectRatio(1f)
                        .border(
                            width = 1.dp,
                            color = if (satisfaction == rating) yellow900 else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        ),
                    onClick = { satisfaction = rating },
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(
                            imageVector = rating.icon,
                            contentDescription = rating.name,
                            modifier = Modifier.fillMaxSize(.5f),
                            tint = white
                        )
                        // The label is the enum name lowercased with its first character
                        // uppercased. An entry named VERY_GOOD would show as "Very_good", with the
                        // underscore kept.
                        Text(
                            text = rating.name.lowercase()
                                .replaceFirstChar { it.uppercase() },
                            style = bodySmall,
                        )
                    }
                }
            }
        }
        Text(
            text = stringResource(Res.string.feedback_question2),
            style = labelNormal.copy(color = white),
        )

        // The test tag prefix produces tags question2_star_0 through question2_star_4. The lambda
        // writes the reported star count back into this form's state, which recomposes the bar
        // with the new value.
        RatingBar("question2", rating = question2Rating) { question2Rating = it }

        Text(
            text = stringResource(Res.string.feedback_question3),
            style = labelNormal.copy(color = white),
        )

        RatingBar("question3", rating = question3Rating) { question3Rating = it }

        Text(
            text = stringResource(Res.string.feedback_comments),
            style = labelNormal.copy(color = white),
        )

        BxOutlinedTextField(
            value = comment,
            onValueChange = { comment = it },
            modifier = Modifier.fillMaxWidth(),
            testTag = "comment",
            placeholder = {},
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done,
            ),
            // Any IME action submits the feedback
            keyboardActions = KeyboardActions(onAny = { onDoneAction() }),
            singleLine = true,
        )
        // The spacer is 4dp tall, and the column adds its 16dp spacing on each side of it. The gap
        // between the comment field and the button is therefore 36dp.
        Spacer(modifier = Modifier.padding(bottom = 4.dp))
        // Calls the same onDoneAction as the keyboard path, so both ways of submitting build an
        // identical Feedback from the current state.
        Button(
            modifier = Modifier
                .testTag("validate")
                .fillMaxWidth(),
            onClick = { onDoneAction() },
            text = stringResource(Res.string.feedback_button),
        )
    }
}

// Reusable RatingBar composable
@Composable
fun RatingBar(
    testTag: String,
    rating: Int,
    onRatingChanged: (Int) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Star index i is filled and bordered when i < rating, and tapping it reports i + 1. With
        // rating 3, indices 0, 1 and 2 are filled, and tapping index 4 reports 5. Tapping the
        // highest filled star reports the same value again, so the bar can never go back to 0.
        for (index in 0 until 5) {
            IconButton(
                modifier = Modifier
                    .testTag("${testTag}_star_$index")
                    .weight(1f)
                    .aspectRatio(1f)
                    .border(
                        width = 1.dp,
                        color = if (index < rating) yellow900 else Color.Transparent,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .clip(RoundedCornerShape(8.dp))
                    .background(background500),
                onClick = { onRatingChanged(index + 1) },
            ) {
                // contentDescription is null, so accessibility services do not announce the
                // individual stars. Only the button's own semantics are exposed.
                Icon(
                    imageVector = if (index < rating) Icons.Default.Star else Icons.Default.StarOutline,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(0.4f),
                    tint = yellow900
                )
            }
        }
    }
}
