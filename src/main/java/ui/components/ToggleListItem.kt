/*
 * Renders a full-width button holding a label and a trailing switch, so a tap anywhere on the row
 * or on the switch reports a new boolean through onToggle. The component keeps no state of its
 * own: the caller passes the current value in state, and the switch only moves if the caller feeds
 * the reported value back in.
 */
package ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import unnamed.background500
import unnamed.green900
import unnamed.white

@Composable
fun ToggleListItem(
    modifier: Modifier = Modifier,
    label: String,
    state: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // A tap on the button body sends the inverse of state, so with state false it calls
    // onToggle(true).
    Button(
        modifier = modifier.fillMaxWidth().testTag("clickable_toggle_list_item"),
        onClick = { onToggle(!state) },
        colors = ButtonDefaults.buttonColors(
            containerColor = background500,
            contentColor = white
        ),
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The button's content padding is zero, so this 8dp padding and the two 8dp spacers are
        // the row's only insets.
        Row(
            modifier = Modifier
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(modifier = Modifier.width(8.dp))
            // Weight 1f gives the label all width the switch does not use, which pushes the switch
            // to the end of the row.
            Text(
                text = label,
                modifier = Modifier.weight(1f).testTag("toggle_list_item_title")
            )

            // The switch forwards the checked value it requests unchanged, so a switch tap and a
            // button tap both reach the same callback.
            androidx.compose.material3.Switch(
                checked = state,
                onCheckedChange = { onToggle(it) },
                modifier = Modifier.testTag("toggle_list_item_switch"),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = white,
                    checkedTrackColor = green900,
                    checkedBorderColor = green900,
                    uncheckedThumbColor = white,
                    uncheckedTrackColor = Color.Transparent
                )
            )

            Spacer(modifier = Modifier.width(8.dp))
        }
    }
}
