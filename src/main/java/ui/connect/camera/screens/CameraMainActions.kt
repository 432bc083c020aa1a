/*
 * Main hub for one camera, in either CONFIGURATION or TEMPLATE mode. It shows either an
 * introduction or an editable template name, then a preview and list of the detection areas. It
 * also shows entries that each call onNext with a NextStep. The template name and company-shared
 * flag are copied into local state on first composition. Later edits are pushed out through
 * setName and onCompanySharedChange. Entries for steps listed in seenSteps are marked valid. The
 * final button sends NextStep.DONE, and in TEMPLATE mode it needs a non-empty name.
 */
package ui.connect.camera.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.template_name
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.SquareFoot
import androidx.compose.material.icons.outlined.EmergencyShare
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import garsarel.composeapp.generated.resources.areas
import garsarel.composeapp.generated.resources.area
import garsarel.composeapp.generated.resources.camera_feed
import garsarel.composeapp.generated.resources.camera_introduction
import garsarel.composeapp.generated.resources.clone_template
import garsarel.composeapp.generated.resources.list_alarms
import garsarel.composeapp.generated.resources.list_camera_settings
import garsarel.composeapp.generated.resources.list_detection_area_settings
import garsarel.composeapp.generated.resources.save_template
import garsarel.composeapp.generated.resources.send_configuration
import garsarel.composeapp.generated.resources.template_company_shared
import data.models.camera.Area
import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import io.github.aakira.napier.Napier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.components.ActionableListItem
import ui.components.BxOutlinedTextField
import ui.components.Button
import ui.components.TitleWithTextAction
import ui.components.ToggleListItem
import ui.connect.CameraStep
import ui.connect.camera.NextStep
import ui.connect.camera.WorkingMode
import ui.connect.camera.components.ZoomAreasComponent
import ui.theme.labelNormal
import unnamed.textFieldBackground

@Composable
private fun TemplateNameText() {
    Text(text = stringResource(Res.string.template_name))
}

@Composable
private fun AddIcon() {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Localized description",
    )
}

@Composable
fun CameraMainActions(
    workingMode: WorkingMode = WorkingMode.CONFIGURATION,
    templateName: String = "",
    setName: (String) -> Unit = {},
    isCompanyShared: Boolean = false,
    isSystemTemplate: Boolean = false,
    onCompanySharedChange: ((Boolean) -> Unit)? = null,
    camera: Camera,
    settings: CameraSettingsApp,
    seenSteps: List<CameraStep> = emptyList(),
    areas: Areas = Areas(),
    deleteArea: (Area) -> Unit = {},
    addArea: () -> Unit = {},
    onNext: (NextStep) -> Unit = {},
) {
    // remember has no key, so only the first templateName and isCompanyShared are used. Later
    // changes to these parameters don't reach the field or the toggle.
    var name by remember { mutableStateOf(templateName) }
    var companyShared by remember { mutableStateOf(isCompanyShared) }
    val focusManager = LocalFocusManager.current
    // A new FocusRequester is built on every recomposition. The effect below only sees the
    // instance from the first composition, which is the one attached to the text field at that
    // time.
    val focusRequester = FocusRequester()

    // Runs once on entering composition. Focus is requested only in TEMPLATE mode, which is the
    // only mode where focusRequester is attached to a field. It is also requested only when the
    // name is empty, so an existing template opens without the keyboard.
    DisposableEffect(Unit) {
        if (workingMode == WorkingMode.TEMPLATE && name.isEmpty()) {
            focusRequester.requestFocus()
        }
        onDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (workingMode == WorkingMode.CONFIGURATION) {
            Text(
                text = stringResource(Res.string.camera_introduction),
                modifier = Modifier.testTag("configurationIntroduction"),
                style = labelNormal.copy(color = Color.White)
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 16.dp)
            )
        } else {
            // Each keystroke updates the local name, which drives isError and the final button's
            // enabled state, and passes the text to setName. Done or any other IME action forces
            // focus to clear.
            BxOutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    setName(it)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp)
                    .focusRequester(focusRequester),
                testTag = "templateIntroduction",
                label = { TemplateNameText() },
                isError = name.isEmpty(),
                keyboardOptions = KeyboardOptions.Default.copy(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onAny = {
                        focusManager.clearFocus(true)
                    }
                ),
                singleLine = true,
                maxLines = 1
            )
        }

        // With areas present, both the Zoom action and a tap on the preview go to NextStep.AREAS.
        // Tapping one area in the preview goes to its settings instead.
        if (areas.isNotEmpty()) {
            TitleWithTextAction(
                title = "Camera ${camera.serial}",
                action = "Zoom",
                onAction = { onNext(NextStep.AREAS) }
            )
            Spacer(Modifier.padding(8.dp))
            ZoomAreasComponent(
                modifier = Modifier
                    .clickable {
                        onNext(NextStep.AREAS)
                    }
                    .fillMaxWidth(),
                camera = camera,
                areas = areas,
                settings = settings,
                onAreaClick = {
                    onNext(NextStep.AREA_SETTINGS.apply { value = it.id })
                }
            )

            Spacer(Modifier.padding(8.dp))
        } else {
            // Without areas, the title is shown but no onAction is passed for Zoom.
            TitleWithTextAction(
                title = "Camera ${camera.serial}",
                action = "Zoom"
            )
        }

        // isValid is true only if the matching CameraStep is already in seenSteps. The same check
        // applies to the areas and alarms entries.
        ActionableListItem(
            modifier = Modifier.testTag("cameraSettingsAction"),
            title = stringResource(Res.string.list_camera_settings),
            iconStart = Icons.Outlined.Videocam,
            isValid = seenSteps.contains(CameraStep.SETTINGS),
            onClick = { onNext(NextStep.CAMERA_SETTINGS) }
        )

        // Disabled with no areas. If it is clicked anyway, firstOrNull returns null and nothing is
        // navigated. Otherwise it opens the first area's settings.
        ActionableListItem(
            modifier = Modifier.testTag("detectionAreaAction"),
            title = stringResource(Res.string.list_detection_area_settings),
            iconStart = Icons.Default.SquareFoot,
            isValid = seenSteps.contains(CameraStep.AREAS),
            enabled = areas.isNotEmpty(),
            onClick = { areas.firstOrNull()?.let { onNext(NextStep.AREA_SETTINGS.apply { value = it.id }) } }
        )

        // The live feed entry exists only for a real camera configuration, not for templates.
        if (workingMode == WorkingMode.CONFIGURATION) {
            ActionableListItem(
                modifier = Modifier.testTag("feedAction"),
                title = stringResource(Res.string.camera_feed),
                iconStart = Icons.Outlined.Videocam,
                onClick = { onNext(NextStep.CAMERA_FEED) }
            )
        }

        ActionableListItem(
            modifier = Modifier.testTag("alarmsAction"),
            title = stringResource(Res.string.list_alarms),
            iconStart = Icons.Outlined.EmergencyShare,
            isValid = seenSteps.contains(CameraStep.ALARMS),
            onClick = { onNext(NextStep.ALARM_SETTINGS) }
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 16.dp)
        )

        Text(
            text = stringResource(Res.string.areas),
            modifier = Modifier.align(Alignment.Start)
        )

        Spacer(Modifier.padding(8.dp))

        // An unnamed area gets the area string plus its 1-based position. For example, an unnamed
        // area at index 0 shows "<area> 1". Delete is offered only while more than one area
        // exists, so this list never offers to remove the last one.
        areas.all().forEachIndexed { index, area ->
            ActionableListItem(
                modifier = Modifier.testTag("area$index"),
                title = area.name ?: ("${stringResource(Res.string.area)} ${index + 1}"),
                onDelete = if (areas.size > 1) {
                    { deleteArea(area) }
                } else null,
                onClick = {
                    Napier.d("Go to Area Settings for ${area.id}")
                    onNext(NextStep.AREA_SETTINGS.apply { value = area.id })
                }
            )
        }

        // Add is offered only with zero or one area. Together with the delete rule, this screen
        // can change the count only within 1..2, unless it starts at zero.
        if (areas.size < 2) {
            IconButton(
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                onClick = { addArea() },
                colors = IconButtonDefaults.iconButtonColors()
                    .copy(containerColor = textFieldBackground)
            ) {
                AddIcon()
            }
        }

        Spacer(Modifier.weight(1f))

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 16.dp)
        )

        // Shown only for templates, and only if the caller supplies a callback. The local
        // companyShared is flipped first, so the toggle updates even if the caller does not
        // recompose.
        if (workingMode == WorkingMode.TEMPLATE && onCompanySharedChange != null) {
            ToggleListItem(
                modifier = Modifier.testTag("companyShared").padding(bottom = 16.dp),
                label = stringResource(Res.string.template_company_shared),
                state = companyShared,
                onToggle = {
                    companyShared = it
                    onCompanySharedChange(it)
                }
            )
        }

        // A system template is cloned rather than saved. Configuration mode always sends.
        val buttonText = when (workingMode) {
            WorkingMode.CONFIGURATION -> stringResource(Res.string.send_configuration)
            WorkingMode.TEMPLATE -> if (isSystemTemplate) {
                stringResource(Res.string.clone_template)
            } else {
                stringResource(Res.string.save_template)
            }
        }

        // onNext(DONE) runs in a new coroutine on Dispatchers.Default. The callback therefore runs
        // off the UI thread, and that scope is not cancelled when this screen leaves composition.
        Button(
            modifier = Modifier.fillMaxWidth().testTag("sendConfiguration").padding(bottom = 16.dp),
            onClick = {
                CoroutineScope(Dispatchers.Default).launch {
                    onNext(NextStep.DONE)
                }
            },
            text = buttonText,
            enabled = workingMode == WorkingMode.CONFIGURATION || name.isNotEmpty()
        )
    }
}
