/*
 * Wraps the Material3 outlined button in a fixed style: 8dp rounded corners, transparent
 * container, white content and no built-in padding. A non-empty text is shown as a padded label;
 * otherwise the caller's content slot is drawn.
 */
package ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import ui.theme.labelMedium

import unnamed.white

@Composable
fun OutlinedButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    text: String = "",
    xLargeButton: Boolean = true,
    content: @Composable () -> Unit = {}
) {
    // Only the Material3 button accepts shape and colors, so this call reaches it rather than
    // recursing.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.testTag("button"),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = white
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // A non-empty text wins, and content is ignored.
        if (text.isNotEmpty()) {
            // Padding is set here because the button's own contentPadding is zero: 16dp per side
            // when xLargeButton is true (the default), otherwise 8dp.
            Text(
                text = text,
                modifier = Modifier
                    .padding(
                        if (xLargeButton) 16.dp
                        else 8.dp
                    ),
                style = labelMedium
            )
        } else {
            // With default text and content, the button shows nothing inside its outline.
            content()
        }
    }
}
