/*
 * Edits a camera's app-side settings: unit, bounding box, disclaimer and disclaimer image. It can
 * also open the firmware update, resize and factory reset flows. It holds no copy of the settings.
 * Every change calls onSave with cameraSettingsApp.copy(...) with one field changed, and the
 * toggles and labels show only the value the caller passes back. Navigation goes through onNext
 * with a NextStep, and image picking through onPickImage. The only local state is the flag that
 * guards the reset confirmation dialog.
 */
package ui.connect.camera.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.reset
import org.jetbrains.compose.resources.stringResource
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import garsarel.composeapp.generated.resources.add_image
import garsarel.composeapp.generated.resources.bounding_box
import garsarel.composeapp.generated.resources.cancel
import garsarel.composeapp.generated.resources.confirm
import garsarel.composeapp.generated.resources.delete
import garsarel.composeapp.generated.resources.dialog_reset_content
import garsarel.composeapp.generated.resources.dialog_reset_title
import garsarel.composeapp.generated.resources.disabled
import garsarel.composeapp.generated.resources.disclaimer
import garsarel.composeapp.generated.resources.disclaimer_new_image
import garsarel.composeapp.generated.resources.enabled
import garsarel.composeapp.generated.resources.factory_settings
import garsarel.composeapp.generated.resources.factory_settings_text
import garsarel.composeapp.generated.resources.hide
import garsarel.composeapp.generated.resources.list_update_camera
import garsarel.composeapp.generated.resources.main
import garsarel.composeapp.generated.resources.resize_image
import garsarel.composeapp.generated.resources.show
import garsarel.composeapp.generated.resources.unit_chooser
import data.models.camera.CameraSettingsApp
import data.models.camera.UnitEnum
import ui.components.ActionableListItem
import ui.components.Button
import ui.components.Dialog
import ui.components.TitleWithTextAction
import ui.components.ToggleListItem
import ui.connect.camera.NextStep
import ui.connect.camera.WorkingMode
import ui.connect.camera.components.TitleAndDropdown
import unnamed.dialogBackground
import unnamed.textFieldBackground

@Composable
private fun ResetText() {
    Text(text = stringResource(Res.string.reset))
}

/**
 * workingMode is nullable. Only CONFIGURATION shows the factory-settings section, so null or any
 * other mode hides it.
 */
@Composable
fun CameraGlobalSettings(
    workingMode: WorkingMode? = WorkingMode.CONFIGURATION,
    cameraSettingsApp: CameraSettingsApp,
    hasUpdate: Boolean = false,
    onNext: (NextStep) -> Unit,
    onRequestReset: () -> Unit,
    onSave: (CameraSettingsApp) -> Unit,
    onPickImage: () -> Unit,
) {
    // Uses plain remember, so the flag survives recomposition but resets to false if the screen
    // leaves composition.
    var confirmReset by remember {
        mutableStateOf(
            false
        )
    }
    // Dismiss and close both clear the flag. Confirm calls onRequestReset, which leaves the actual
    // reset to the caller.
    if (confirmReset) Dialog(modifier = Modifier.testTag("confirm_delete_dialog"),
        title = stringResource(Res.string.dialog_reset_title),
        content = stringResource(Res.string.dialog_reset_content),
        confirmText = stringResource(Res.string.confirm),
        cancelText = stringResource(Res.string.cancel),
        containerColor = dialogBackground,
        dangerousAction = true,
        onDismiss = { confirmReset = false },
        onConfirm = { onRequestReset() },
        onClose = { confirmReset = false })
    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        // The update entry and its divider appear only when the caller reports an available
        // update.
        if (hasUpdate) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
            ActionableListItem(
                title = stringResource(Res.string.list_update_camera),
                iconStart = Icons.Default.Update,
                modifier = Modifier.testTag("updateAction")
            ) {
                onNext(NextStep.CAMERA_FIRMWARE_UPDATE)
            }
        }
        // Builds the dropdown rows in UnitEnum.entries order. Each pair marks whether that entry
        // is the current unit. onItemSelected maps the index back into the same list. With two
        // entries where the second is current, the items are [(first.name, false), (second.name,
        // true)], and choosing index 0 saves a copy with the first entry as the unit.
        val units = UnitEnum.entries
        TitleAndDropdown(
            title = stringResource(Res.string.unit_chooser),
            items = units.map {
                it.name to (it == cameraSettingsApp.unit)
            },
            onItemSelected = { index ->
                onSave(
                    cameraSettingsApp.copy(
                        unit = units[index]
                    )
                )
            },
            testTag = "unit_chooser"
        )
        Spacer(Modifier.padding(8.dp))
        Text(stringResource(Res.string.bounding_box))
        Spacer(Modifier.padding(4.dp))
        // The label follows the saved boundingBox value, not the pending tap. After a tap it
        // changes only once the caller supplies the updated settings.
        ToggleListItem(
            state = cameraSettingsApp.boundingBox,
            label = if (cameraSettingsApp.boundingBox) stringResource(Res.string.enabled) else stringResource(Res.string.disabled),
            modifier = Modifier.testTag("bounding_box_toggle")
        ) { isChecked ->
            onSave(cameraSettingsApp.copy(boundingBox = isChecked))
        }
        Spacer(Modifier.padding(8.dp))
        // Only navigates. The resize settings are edited on the ALARM_SETTINGS_OVERSCAN step.
        ActionableListItem(
            title = stringResource(Res.string.resize_image),
            iconStart = Icons.Outlined.Crop,
            modifier = Modifier.testTag("overscanActions")
        ) {
            onNext(NextStep.ALARM_SETTINGS_OVERSCAN)
        }
        Spacer(Modifier.padding(8.dp))
        Text(stringResource(Res.string.disclaimer))
        Spacer(Modifier.padding(4.dp))
        // Switching this off hides the image section below, but it does not clear disclaimerImage.
        ToggleListItem(
            state = cameraSettingsApp.disclaimer,
            label = if (cameraSettingsApp.disclaimer) stringResource(Res.string.show) else stringResource(
                Res.string.hide
            ),
            modifier = Modifier.testTag("disclaimer_toggle")
        ) { isChecked ->
            onSave(cameraSettingsApp.copy(disclaimer = isChecked))
        }
        // The image section animates in and out with the saved disclaimer flag.
        AnimatedVisibility(visible = cameraSettingsApp.disclaimer) {
            Column {
                Spacer(Modifier.padding(8.dp))
                // Delete is offered only when an image is set. Otherwise null is passed as
                // onAction. Deleting saves an empty disclaimerImage, which switches the box below
                // back to the add placeholder.
                val action = if (!cameraSettingsApp.disclaimerImage.isEmpty()) {
                    { onSave(cameraSettingsApp.copy(disclaimerImage = "")) }
                } else null
                TitleWithTextAction(
                    title = stringResource(Res.string.disclaimer_new_image),
                    action = stringResource(Res.string.delete),
                    onAction = action,
                )
                Spacer(Modifier.padding(4.dp))
                // The whole 150dp box calls onPickImage on click, both when an image is already
                // set and when it is not.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .height(150.dp)
                        .clickable { onPickImage() }
                        .background(textFieldBackground)
                        .border(
                            ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                                width = 0.dp
                            ), RoundedCornerShape(8.dp)
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only whether disclaimerImage is empty is checked. A non-empty value shows
                    // the bundled Res.drawable.main image, cropped to fill the box.
                    if (!cameraSettingsApp.disclaimerImage.isEmpty()) {
                        Image(
                            modifier = Modifier.testTag("disclaimer_image").fillMaxSize(),
                            painter = painterResource(Res.drawable.main),
                            contentDescription = null,
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Icon(Icons.Default.AddPhotoAlternate, stringResource(Res.string.add_image))
                        Text(stringResource(Res.string.add_image))
                    }
                }
            }
        }
        // The reset button only raises confirmReset. onRequestReset is reached solely through the
        // dialog's confirm.
        if (workingMode == WorkingMode.CONFIGURATION) {
            Text(
                stringResource(
                    Res.string.factory_settings
                ), modifier = Modifier.padding(vertical = 8.dp)
            )
            Text(stringResource(Res.string.factory_settings_text))
            Spacer(Modifier.padding(4.dp))
            Button(modifier = Modifier.fillMaxWidth().testTag("reset"), onClick = {
                confirmReset = true
            }, danger = true) { ResetText() }
        }
        // Trailing space so the last element is not flush with the bottom edge when scrolled.
        Spacer(Modifier.padding(8.dp))
    }
}
