/*
 * Renders a caption above a full-width outlined stepper field, forwarding the value, arrow style,
 * unit, step and lower bound to BxOutlinedTextFieldStepper and relaying each changed value to
 * onValueChange.
 */
package ui.connect.camera.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ui.components.BxOutlinedTextFieldStepper

@Composable
fun TitleAndStepper(
    title: String,
    initialValue: Double,
    isArrow: Boolean,
    swapArrows: Boolean = false,
    isVertical: Boolean = false,
    min: Double = 0.0,
    step: Double = .5,
    unit: String,
    onValueChange: (Double) -> Unit
) {
    // Unlike TitleAndDropdown, the caption is composed even when the title is empty.
    Text(text = title)
    BxOutlinedTextFieldStepper(
        modifier = Modifier.fillMaxWidth(),
        initialValue = initialValue,
        isArrow = isArrow,
        swapArrows = swapArrows,
        isVertical = isVertical,
        unit = unit,
        step = step,
        min = min,
        onValueChange = { onValueChange(it) },
    )
    // Trailing padding spaces this pair from whatever is composed after it.
    Spacer(Modifier.padding(8.dp))
}
