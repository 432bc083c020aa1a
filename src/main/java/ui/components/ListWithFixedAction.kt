/*
 * Lays out caller-supplied content and an action in one full-width column with a fixed 16 dp gap
 * between them.
 */
package ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A list that takes the height left above an action that always stays visible below it.
 */
@Composable
fun ListWithFixedAction(
    action: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // fill = false lets the box take at most the height the spacer and action leave, yet
        // shrink to shorter content, so the action sits right under a short list and stays on
        // screen under a long one.
        Box(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
            content()
        }
        Spacer(modifier = Modifier.height(16.dp))
        action()
    }
}
