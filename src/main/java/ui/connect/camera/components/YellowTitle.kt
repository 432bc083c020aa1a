/*
 * Shows a section title in the labelMediumYellow style, with a padded Spacer above it and a
 * HorizontalDivider below it that has 16dp of vertical padding.
 */
package ui.connect.camera.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ui.theme.labelMediumYellow

@Composable
fun YellowTitle(text:String) {
    Spacer(Modifier.padding(8.dp))
    Text(text = text, style = labelMediumYellow)
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 16.dp)
    )
}
