/*
 * Wraps AnimatedContent so each change of targetState swaps the content. The new content fades in
 * and slides up from one full height below over 400 ms, while the old content fades out over 200
 * ms.
 */
package ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

@Composable
fun <S> SlideUpAnimation(
    targetState: S,
    content: @Composable AnimatedContentScope.(S) -> Unit
) {

    // During a transition, content is invoked with the outgoing and incoming states.
    AnimatedContent(
        targetState = targetState,
        transitionSpec = {
            fadeIn() + slideInVertically(
                animationSpec = tween(400),
                initialOffsetY = { it }
            ) togetherWith
                    fadeOut(
                        animationSpec = tween(200)
                    )
        },
        content = content,
    )
}
