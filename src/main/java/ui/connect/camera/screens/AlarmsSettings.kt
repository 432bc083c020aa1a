/*
 * Renders the camera alarm settings screen, where a segmented control switches between input and
 * output modes and the rest of the screen follows that mode and the camera's current alarm types.
 * The only state the screen keeps is the selected mode. Every edit builds a modified copy of the
 * Camera and hands it to onSave, so the shown values change only when the caller passes the
 * updated camera back in. For either mode it shows a type dropdown, a configuration section whose
 * zoom action reports the mode through onZoom, a wiring diagram and a documentation link. In
 * output mode with the areas type, each alarm output also gets a dropdown that picks the area
 * triggering it.
 */
package ui.connect.camera.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.arcure.bxt5.config.client.BuildKonfig
import garsarel.composeapp.generated.resources.*
import data.models.camera.AlarmInputType
import data.models.camera.AlarmOutputType
import data.models.camera.AreaPositionEnum
import data.models.camera.Areas
import data.models.camera.Camera
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import ui.components.BxOutlinedDropdownMenu
import ui.components.SegmentedControl
import ui.components.TitleWithTextAction
import ui.connect.camera.components.InputConfiguration
import ui.connect.camera.components.OutputConfiguration
import ui.connect.camera.components.TitleAndDropdown
import ui.connect.camera.components.hasOutputRequiredConfigurationValues
import unnamed.textFieldBackground
import unnamed.typography700

/**
 * Stateless with respect to the camera: dropdowns, the invert switch and the area pickers all read
 * from the camera argument and write back only through onSave with a copy.
 */
@Composable
fun AlarmsSettings(
    camera: Camera,
    areas: Areas? = Areas(),
    onZoom: (SelectedMode) -> Unit,
    onSave: (Camera) -> Unit,
) {
    // rememberSaveable keeps the chosen tab across recomposition and configuration changes such as
    // rotation, and the screen starts on the input tab.
    var selectedMode by rememberSaveable { mutableStateOf(SelectedMode.INPUT) }
    val uriHandler = LocalUriHandler.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        // The reported index is used as a position in SelectedMode.entries, so the options list
        // must stay in the same order as that enum's entries.
        SegmentedControl(
            options = listOf(
                stringResource(Res.string.camera_alarm_type_input),
                stringResource(Res.string.camera_alarm_type_output),
            ),
            selectedValue = selectedMode.value,
            onValueChange = { selectedMode = SelectedMode.entries[it] },
        )

        when (selectedMode) {
            SelectedMode.INPUT -> {
                // Each pair maps an enum constant name to its localized label, using the same keys
                // as the items built below from the constant names.
                val labels = listOf(
                    AlarmInputType.DEFAULT.name to stringResource(Res.string.alarm_type_input_mr130_default),
                    AlarmInputType.FORCED.name to stringResource(Res.string.alarm_type_input_mr130_forced),
                    AlarmInputType.INVERTED.name to stringResource(Res.string.alarm_type_input_mr130_inverted),
                )
                // items comes from AlarmInputType.entries in enum order, so the index the dropdown
                // returns lines up with AlarmInputType.entries[it] when the new type is saved.
                TitleAndDropdown(
                    title = stringResource(Res.string.camera_alarm_mode_input),
                    items = AlarmInputType.entries.map { it.name to (it == camera.alarmInputType) },
                    displayLabels = labels,
                ) { onSave(camera.copy(alarmInputType = AlarmInputType.entries[it])) }
            }

            SelectedMode.OUTPUT -> {
                val labels = listOf(
                    AlarmOutputType.DEFAULT.name to stringResource(Res.string.alarm_type_output_default),
                    AlarmOutputType.WARNING.name to stringResource(Res.string.alarm_type_output_warning),
                    AlarmOutputType.BUZZER.name to stringResource(Res.string.alarm_type_output_buzzer),
                    AlarmOutputType.AREAS.name to stringResource(Res.string.alarm_type_output_areas),
                    AlarmOutputType.MODE5.name to stringResource(Res.string.alarm_type_output_mode5),
                )
                // Same pattern as the input dropdown: items and the saved value both come from
                // AlarmOutputType.entries, so the index maps back to the matching constant.
                TitleAndDropdown(
                    title = stringResource(Res.string.camera_alarm_mode_output),
                    items = AlarmOutputType.entries.map { it.name to (it == camera.alarmOutputType) },
                    displayLabels = labels,
                ) { onSave(camera.copy(alarmOutputType = AlarmOutputType.entries[it])) }
            }
        }

        // The exhaustive when over the input type makes a new enum constant a compile error here
        // until it gets a description. Output mode yields no text, and the isNotEmpty check then
        // skips the info row.
        val mainDescription: String = if (selectedMode == SelectedMode.INPUT) {
            when (camera.alarmInputType) {
                AlarmInputType.DEFAULT -> stringResource(Res.string.alarm_type_input_mr130_default_description)
                AlarmInputType.FORCED -> stringResource(Res.string.alarm_type_input_mr130_forced_description)
                AlarmInputType.INVERTED -> stringResource(Res.string.alarm_type_input_mr130_inverted_description)
            }
        } else {
            ""
        }
        if (mainDescription.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 30.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Info,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = typography700,
                )

                Spacer(modifier = Modifier.padding(4.dp))

                Text(
                    text = mainDescription,
                    color = typography700,
                )
            }
        }

        // Per-output area pickers appear only on the output tab and only while the output type is
        // AREAS.
        if (selectedMode == SelectedMode.OUTPUT && camera.alarmOutputType == AlarmOutputType.AREAS) {
            Spacer(modifier = Modifier.padding(top = 16.dp))
            // One row per entry in the camera's map from output number to area position. The map's
            // iteration order decides the row order.
            camera.alarmOutputAreas.forEach { (outputNumber, outputAreaPosition) ->
                AreasTriggerConfiguration(
                    selectedArea = outputAreaPosition,
                    outputNumber = outputNumber,
                ) { number, area ->
                    val newAlarmAreas = camera.alarmOutputAreas.toMutableMap()
                    // area is one of the keys from the items list in AreasTriggerConfiguration, so
                    // those keys must match AreaPositionEnum constant names exactly or valueOf
                    // throws. For example, with {1: close, 2: none}, picking "far" on output 2
                    // saves {1: close, 2: far} and leaves output 1 unchanged.
                    newAlarmAreas[number] = AreaPositionEnum.valueOf(area)
                    onSave(camera.copy(alarmOutputAreas = newAlarmAreas))
                }
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))

        // The AREAS branch returns an empty string, so ConfigurationSection shows no explanatory
        // text for that type.
        val configurationText: String = if (selectedMode == SelectedMode.INPUT) {
            stringResource(Res.string.alarm_type_input_configuration_instruction)
        } else {
            when (camera.alarmOutputType) {
                AlarmOutputType.DEFAULT -> stringResource(Res.string.alarm_type_output_default_description)
                AlarmOutputType.WARNING -> stringResource(Res.string.alarm_type_output_warning_description)
                AlarmOutputType.BUZZER -> stringResource(Res.string.alarm_type_output_buzzer_description)
                AlarmOutputType.MODE5 -> stringResource(Res.string.alarm_type_output_mode5_description)
                AlarmOutputType.AREAS -> ""
            }
        }
        // The input tab always shows its configuration block.
        if (selectedMode == SelectedMode.INPUT) {
            ConfigurationSection(configurationText, { onZoom(selectedMode) }) {
                InputConfiguration(
                    alarmInputType = camera.alarmInputType,
                )
            }
        } else if (selectedMode == SelectedMode.OUTPUT && hasOutputRequiredConfigurationValues(camera)) {
            // The output block appears only when hasOutputRequiredConfigurationValues accepts the
            // current camera. Otherwise the section, including the invert switch, is left out.
            ConfigurationSection(configurationText, { onZoom(selectedMode) }) {
                OutputConfiguration(
                    camera = camera,
                    alarmOutputType = camera.alarmOutputType,
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(Res.string.alarm_type_output_invert_output),
                        modifier = Modifier.weight(1f),
                    )
                    // Toggling saves a copy with only invertedAlarmOutputsConfigs changed. The
                    // switch position follows the camera passed back in, not local state.
                    Switch(
                        checked = camera.invertedAlarmOutputsConfigs,
                        onCheckedChange = {
                            onSave(camera.copy(invertedAlarmOutputsConfigs = it))
                        },
                        modifier = Modifier.padding(end = 4.dp),
                    )
                }
            }
        }

        TitleWithTextAction(stringResource(Res.string.alarm_type_wiring_chart), stringResource(Res.string.zoom))

        Spacer(modifier = Modifier.padding(top = 16.dp))

        // Picks the wiring diagram for the active tab and type. Both whens are exhaustive, so each
        // enum constant needs a drawable.
        val imageRes: DrawableResource = if (selectedMode == SelectedMode.INPUT) {
            when (camera.alarmInputType) {
                AlarmInputType.DEFAULT -> Res.drawable.input_mr130_default
                AlarmInputType.FORCED -> Res.drawable.input_mr130_forced
                AlarmInputType.INVERTED -> Res.drawable.input_mr130_inverted
            }
        } else {
            when (camera.alarmOutputType) {
                AlarmOutputType.DEFAULT -> Res.drawable.output_default
                AlarmOutputType.WARNING -> Res.drawable.output_warning
                AlarmOutputType.BUZZER -> Res.drawable.output_buzzer
                AlarmOutputType.MODE5 -> Res.drawable.output_mode5
                AlarmOutputType.AREAS -> Res.drawable.output_areas
            }
        }

        // FillWidth scales the diagram to the column width and keeps its aspect ratio, so its
        // height follows the image.
        val image = painterResource(imageRes)

        Image(
            painter = image,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )

        // Opens the camera documentation address from the build configuration in the platform's
        // default handler.
        ClickableLabel { uriHandler.openUri(BuildKonfig.CAMERA_DOCUMENTATION_LINK) }
    }
}

/**
 * Lays out a configuration header with a zoom action, optional instruction text, the caller's
 * content and a closing divider, in that order. Callers must emit the content inside the
 * surrounding Column, because this helper adds no container of its own.
 */
@Composable
private fun ConfigurationSection(
    confText: String,
    onZoom: () -> Unit,
    content: @Composable () -> Unit,
) {
    TitleWithTextAction(
        title = stringResource(Res.string.configuration),
        action = stringResource(Res.string.zoom),
        onAction = onZoom,
    )
    // An empty confText adds no Text, which avoids a blank line of spacing.
    if (confText.isNotEmpty()) {
        Text(
            text = confText,
            color = typography700,
        )
    }
    content.invoke()
    HorizontalDivider(modifier = Modifier.padding(top = 8.dp, bottom = 16.dp))
}

/**
 * One row showing the output's label and a dropdown of area choices. A null selectedArea marks no
 * item as selected.
 */
@Composable
private fun AreasTriggerConfiguration(
    selectedArea: AreaPositionEnum?,
    outputNumber: Int,
    onAreaSelected: (Int, String) -> Unit,
) {
    // The string keys double as AreaPositionEnum constant names, which the caller converts back
    // with valueOf.
    val items = listOf(
        "none" to (selectedArea == AreaPositionEnum.none),
        "close" to (selectedArea == AreaPositionEnum.close),
        "far" to (selectedArea == AreaPositionEnum.far),
        "any" to (selectedArea == AreaPositionEnum.any),
        "autodiag_any" to (selectedArea == AreaPositionEnum.autodiag_any),
    )
    val itemLabels = listOf(
        "none" to stringResource(Res.string.alarm_type_output_alarm_none),
        "close" to stringResource(Res.string.area_close),
        "far" to stringResource(Res.string.area_far),
        "any" to stringResource(Res.string.alarm_type_output_alarm_all_area),
        "autodiag_any" to stringResource(Res.string.alarm_type_output_alarm_autodiag),
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(Res.string.alarm_type_output_label, outputNumber),
            modifier = Modifier
                .wrapContentSize()
                .padding(end = 16.dp),
        )

        BxOutlinedDropdownMenu(
            modifier = Modifier.weight(1f),
            items = items,
            displayLabels = itemLabels,
        ) {
            // The dropdown index is turned back into the key string before it is handed up
            // together with this row's output number.
            onAreaSelected(outputNumber, items[it].first)
        }
    }
}

/**
 * Full-width-looking link row: clip comes before background and clickable, so both the fill and
 * the click ripple follow the rounded corners, while the outer padding stays outside the shape.
 */
@Composable
private fun ClickableLabel(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(vertical = 16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(textFieldBackground)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(modifier = Modifier.padding(end = 16.dp))
        Text(
            text = stringResource(Res.string.alarm_type_documentation_link),
            modifier = Modifier.padding(vertical = 16.dp),
        )
        // The weighted spacer pushes the link icon to the far end of the row.
        Spacer(Modifier.weight(1f))
        Icon(imageVector = Icons.Outlined.Link, contentDescription = null)
        Spacer(modifier = Modifier.padding(end = 16.dp))
    }
}
