/*
 * A section whose title row toggles its content. The expanded flag is held in remember, so it
 * survives recomposition but resets to collapsed when the section leaves the composition.
 */
package ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * A title that shows or hides its content when clicked; the content starts hidden.
 */
@Composable
fun CollapsibleWithTitle(title: String, content: @Composable () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        // The whole row is the click target and carries the collapsible_title tag. Padding is
        // chained after clickable, so the padded area responds to clicks too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("collapsible_title")
                .clickable { expanded = !expanded }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) pushes the arrow to the end of the row and makes a long title wrap before
            // it.
            Text(title, modifier = Modifier.weight(1f))
            // The arrow points up when the section is open and down when it is closed. A null
            // contentDescription leaves it out of accessibility announcements.
            Icon(
                imageVector = if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = null
            )
        }
        // AnimatedVisibility animates the content in and out, and removes it from composition once
        // it is hidden, so state remembered inside content resets on every collapse.
        AnimatedVisibility(visible = expanded) {
            // The Column stacks several children of content vertically.
            Column { content() }
        }
    }
}
