/*
 * Draws one row with a title label on the left and, when a callback is given, a clickable yellow
 * action label at the right edge.
 */
package ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import ui.theme.labelMedium

@Composable
fun TitleWithTextAction(title: String, action: String, actionTestTag: String = "action", onAction: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.testTag("title"), style = labelMedium)
        // The weighted spacer takes all leftover width, so the action sits at the far end of the
        // row.
        Spacer(Modifier.weight(1f))
        // When onAction is null, nothing is drawn here and the action text and tag go unused.
        onAction?.also {
            Text(action,
                modifier = Modifier.testTag(actionTestTag)
                    .pointerHoverIcon(PointerIcon.Hand).clickable { onAction() },
                style = labelMedium.copy(color = Color.Yellow)
            )
        }
    }
}
