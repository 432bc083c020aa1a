/*
 * Renders an optional caption above a full-width outlined dropdown, passing the items, labels,
 * multi-select flag and selection callback straight through to BxOutlinedDropdownMenu.
 */
package ui.connect.camera.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.collections.map
import ui.components.BxOutlinedDropdownMenu

@Composable
fun TitleAndDropdown(
    title: String,
    titleColor: Color = Color.Unspecified,
    multiple: Boolean = false,
    testTag: String? = "entry_dropdown",
    items: List<Pair<String, Boolean>>,
    displayLabels: List<Pair<String, String>> = items.map { it.first to it.first },
    onItemSelected: (Int) -> Unit
) {


    // An empty title skips both the spacer and the caption, so the dropdown sits flush with
    // whatever precedes it.
    if (title.isNotEmpty()) {
        Spacer(Modifier.padding(8.dp))
        Text(text = title, color = titleColor)
    }
    BxOutlinedDropdownMenu(
        modifier = Modifier
            .fillMaxWidth()
            .then(testTag?.let { Modifier.testTag(it) } ?: Modifier),
        items = items,
        displayLabels = displayLabels,
        multiple = multiple,
        onItemSelected = onItemSelected
    )
}
