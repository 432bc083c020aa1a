/*
 * Shows content with a 300 ms fade-in, and AnimatedContent also animates each change of visible.
 */
package ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

@Composable
fun AnimatedVisibilityInternal(
    visible: Boolean = true,
    content: @Composable () -> Unit = {}
) {
    // The lambda's state parameter is ignored, and the inner AnimatedVisibility reads the outer
    // visible value.
    AnimatedContent(targetState = visible) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(
                animationSpec = tween(300),
            ),
            content = {
                content()
            }
        )
    }
}
