/*
 * Renders a read-only outlined field that shows the labels of the selected items, with a dropdown
 * that lists every item and marks its selection state. The caller owns selection through the items
 * pairs, and the component only reports clicks by index through onItemSelected. The component
 * keeps just one piece of state of its own, whether the menu is open.
 */
package ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import unnamed.textFieldBackground
import unnamed.white

/**
 * Each item pair holds a key and whether it is selected. displayLabels maps keys to the text
 * shown, and any key without an entry is shown as itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BxOutlinedDropdownMenu(
    modifier: Modifier = Modifier,
    items: List<Pair<String, Boolean>>,
    displayLabels: List<Pair<String, String>> = items.map { it.first to it.first },
    multiple: Boolean = false,
    onItemSelected: (Int) -> Unit
) {
    // Toggled by the box, and set to false on dismiss or on any item click.
    var expanded by remember { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {
            // Remembered per displayLabels so the lambda is rebuilt only when the label list
            // changes. For example, items [("a",true),("b",true)] with labels [("a","Alpha")] give
            // "Alpha, b" through the default ", " separator.
            val labelTransform = remember(displayLabels) {{ item: Pair<String, Boolean> ->
                displayLabels.find { it.first == item.first }?.second ?: item.first
            }}
            // The field is disabled so nothing can be typed, and the disabled text colour keeps it
            // readable. The menu anchor sits on the inner text field.
            BxOutlinedTextField(
                value = items.filter { it.second }.joinToString(transform = labelTransform),
                onValueChange = {},
                enabled = false,
                colors = OutlinedTextFieldDefaults.colors(
                    disabledTextColor = white,
                    focusedContainerColor = textFieldBackground,
                    unfocusedContainerColor = textFieldBackground,
                    disabledContainerColor = textFieldBackground,
                    disabledBorderColor = textFieldBackground,
                    focusedBorderColor = textFieldBackground,
                    unfocusedBorderColor = textFieldBackground,
                    errorContainerColor = textFieldBackground
                ),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                modifier = Modifier
                    .fillMaxWidth(),
                textFieldModifier = Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .testTag("dropdownMenu")
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier
                    .background(textFieldBackground)
            ) {
                // The index passed back is the item's position in items, not a position among
                // selected items.
                items.forEachIndexed { index, (item, isSelected) ->
                    val onClick = remember(multiple, index, items, onItemSelected) {{
                        // The menu closes after every click, including in multiple mode.
                        expanded = false
                        if (!multiple) {
                            // The first selected index is -1 when nothing is selected, so any
                            // click is then reported. With [a off, b on], clicking b (index 1)
                            // matches and sends nothing, while clicking a calls onItemSelected(0).
                            val prevSelectedIndex = items.indexOfFirst { it.second }
                            if (index != prevSelectedIndex) onItemSelected(index)
                        } else onItemSelected(index)
                    }}
                    DropdownMenuItem(
                        text = { Text(displayLabels.find { it.first == item }?.second ?: item) },
                        onClick = onClick,
                        modifier = Modifier
                            .testTag("dropdownMenuItem$index")
                            .background(textFieldBackground),
                        trailingIcon = {
                            val icon = when {
                                // In multiple mode, selected items show a filled checkbox and
                                // others an empty one. In single mode, only the selected item
                                // shows a check and the rest show no icon.
                                isSelected -> when {
                                    multiple -> Icons.Default.CheckBox
                                    else -> Icons.Default.Check
                                }
                                !multiple -> null
                                else -> Icons.Default.CheckBoxOutlineBlank
                            }
                            icon?.let { Icon(it, if (isSelected) "Selected" else "Unselected") }
                        }
                    )
                }
            }
        }
    }
}
