/*
 * Wraps a video row so the whole row is one selectable target.
 */
package ui.connect.osd

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * A row of the video list: clicking anywhere on it toggles its selection.
 */
@Composable
fun CheckboxableFileItem(
    title: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The title doubles as the test tag, so UI tests find a row by its file title; selectable also
    // exposes the selected state to accessibility.
    Box(modifier = Modifier.fillMaxWidth().testTag(title).selectable(selected = isSelected, onClick = onClick)) {
        content()
    }
}
