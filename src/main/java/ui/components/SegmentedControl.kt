/*
 * Draws a full-width row of single-choice buttons, one per option string. The caller controls the
 * selection: selectedValue marks the active index, and a click only reports its index through
 * onValueChange. The highlight moves only when the caller passes that index back. Each button is
 * styled per index with a shape and a shared color set.
 */
package ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import unnamed.background500
import unnamed.primary900
import unnamed.yellow900

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SegmentedControl(
    options: List<String>,
    selectedValue: Int = 0,
    onValueChange: (Int) -> Unit = {}
) {

    // The test tags let UI tests find the row and each button by index; for example, the third
    // option is tagged "segmentedButton2".
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("segmentedControl"),
        space = 1.dp
    ) {
        // An empty options list draws no buttons, and a selectedValue outside 0 until options.size
        // leaves every button unselected.
        options.forEachIndexed { index, option ->
            // The first button is rounded on its start side, every other one on its end side.
            val shape = when (index) {
                0 -> {
                    RoundedCornerShape(
                        topStart = 8.dp,
                        bottomStart = 8.dp
                    )
                }
                else -> {
                    RoundedCornerShape(
                        topEnd = 8.dp,
                        bottomEnd = 8.dp,
                    )
                }
            }

            // Starts from the Material defaults and overrides only the active container, active
            // content and inactive container colors.
            val colors = SegmentedButtonDefaults.colors().copy(
                activeContainerColor = yellow900,
                activeContentColor = primary900,
                inactiveContainerColor = background500
            )

            SegmentedButton(
                selected = selectedValue == index,
                onClick = {
                    onValueChange(index)
                },
                shape = shape,
                modifier = Modifier.testTag("segmentedButton${index}"),
                colors = colors,
                icon = {}
            ) {
                // Keeps each label on one line.
                Text(text = option, maxLines = 1)
            }
        }
    }
}
