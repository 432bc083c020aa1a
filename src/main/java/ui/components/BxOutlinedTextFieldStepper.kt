package ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import utils.feetToMeter
import utils.meterToFeet
import utils.roundTo

/**
 * Unit-aware numeric stepper implemented on top of [BxOutlinedTextField].
 *
 * Displays the current value directly followed by the unit suffix (e.g. "12.5m"). The text
 * itself is read-only; the lead / trail buttons decrement or increment the value by [step].
 * When [unit] is `"ft"`, values are stored internally in metres; this composable handles the
 * feet→metre conversion so the caller always receives a value in the base unit.
 *
 * The lead and trail icons can be back/forward arrows ([isArrow] = true, with optional
 * [swapArrows]), or −/+ [Remove]/[Add] icons.
 *
 * @param modifier Modifier applied to the outer component.
 * @param initialValue Starting value in the base unit (metres for "ft", raw number for others).
 * @param unit Unit suffix displayed after the number, e.g. `"ft"`.
 * @param isArrow When true, uses back/forward arrow icons instead of −/+.
 * @param swapArrows When true and [isVertical] is false, the lead button increases and the trail
 *   button decreases the value. When [isVertical] is true, rotates the arrows by −90°.
 * @param isVertical When true, rotates the arrow icons to point up (lead) and down (trail).
 * @param step Increment/decrement step size in display units.
 * @param min Lower bound in base units.
 * @param max Upper bound in base units.
 * @param onValueChange Fires with the new numeric value in base units on every step.
 */
@Composable
fun BxOutlinedTextFieldStepper(
    modifier: Modifier = Modifier,
    initialValue: Double,
    unit: String,
    isArrow: Boolean = false,
    swapArrows: Boolean = false,
    isVertical: Boolean = false,
    step: Double = 0.5,
    min: Double = 0.0,
    max: Double = Double.MAX_VALUE,
    onValueChange: (Double) -> Unit,
) {
    // The initial value is read only once; later changes to initialValue are ignored while this
    // stepper stays in composition.
    var value by remember { mutableStateOf(initialValue) }
    val convertToFeet = unit == "ft"
    // The step is given in display units, so in feet mode it is converted to metres before being
    // applied to the stored metre value.
    val stepChecked = if (convertToFeet) feetToMeter(step) else step
    // Metres are rounded to two decimals, or to six in feet mode, where two would turn a 0.5 ft
    // step (0.1524 m) into 0.49 ft.
    val decimals = if (convertToFeet) 6 else 2
    // Vertical turns the back arrow up and the forward arrow down; with swapArrows the −90° turn
    // points them the other way.
    val arrowsRotation = if (swapArrows && isVertical) -90f else if (isVertical) 90f else 0f
    val arrowsActionDescription = if (swapArrows) "Decrease $unit" else "Increase $unit"
    BxOutlinedTextField(
        modifier = modifier
            .testTag("outlinedTextFieldStepper")
            .pointerHoverIcon(PointerIcon.Hand),
        value = (if (convertToFeet) meterToFeet(value).toString() else value.toString()) + unit,
        onValueChange = {},
        textFieldModifier = Modifier.testTag("outlinedTextFieldStepper_textField"),
        textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
        readOnly = true,
        leadButton = {
            IconButton(
                modifier = Modifier.testTag("leadButton").pointerHoverIcon(PointerIcon.Hand),
                onClick = {
                    if (if (isVertical || !swapArrows) value > min else value < max) {
                        // In a vertical layout swapArrows changes only the icon rotation, so the
                        // lead button always subtracts there.
                        if (isVertical || !swapArrows) {
                            // Subtract
                            value = roundTo(value - stepChecked, decimals).coerceIn(min, max)
                            // The stored and reported value is rounded in base units and kept
                            // within min..max, e.g. 0.1 + 0.2 is reported as 0.3 rather than
                            // 0.30000000000000004.
                            onValueChange(value)
                        } else {
                            // Add
                            value = roundTo(value + stepChecked, decimals).coerceIn(min, max)
                            onValueChange(value)
                        }
                    }
                },
                content = {
                    if (isArrow) {
                        // AutoMirrored icons flip in right-to-left layouts, so the back arrow
                        // still points toward the leading edge.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = arrowsActionDescription,
                            modifier = Modifier.rotate(arrowsRotation),
                        )
                    } else {
                        Icon(imageVector = Icons.Filled.Remove, contentDescription = "Decrease $unit")
                    }
                }
            )
        },
        trailButton = {
            IconButton(
                modifier = Modifier.testTag("trailButton").pointerHoverIcon(PointerIcon.Hand),
                onClick = {
                    if (if (isVertical || !swapArrows) value < max else value > min) {
                        // This branch matches the lead button's test, so the two buttons always
                        // move the value in opposite directions.
                        if (isVertical || !swapArrows) {
                            // Add
                            value = roundTo(value + stepChecked, decimals).coerceIn(min, max)
                            onValueChange(value)
                        } else if (!isVertical && swapArrows) {
                            // Subtract
                            value = roundTo(value - stepChecked, decimals).coerceIn(min, max)
                            onValueChange(value)
                        }
                    }
                },
                content = {
                    if (isArrow) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = arrowsActionDescription,
                            modifier = Modifier.rotate(arrowsRotation),
                        )
                    } else {
                        Icon(imageVector = Icons.Filled.Add, contentDescription = "Increase $unit")
                    }
                }
            )
        },
    )
}
