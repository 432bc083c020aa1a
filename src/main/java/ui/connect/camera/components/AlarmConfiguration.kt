/*
 * Renders a camera's alarm settings as small Compose tables and checks whether the output settings
 * are complete. OutputConfiguration picks rows by the alarm output type it is given, and
 * InputConfiguration shows whether the up and down input states raise an alarm. Both build on
 * TableHeader, which draws a header row; the two TableRow overloads, which lay out rows of equally
 * weighted cells; and TableCell, which draws each cell as centred text. Output values come from
 * the type's settings, turned into labels with the camera's invertedAlarmOutputsConfigs.
 */
package ui.connect.camera.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import garsarel.composeapp.generated.resources.*

import data.models.camera.AlarmInputType
import data.models.camera.AlarmOutputType
import data.models.camera.AreaPositionEnum
import data.models.camera.Camera

import org.jetbrains.compose.resources.stringResource

import unnamed.*

fun hasOutputRequiredConfigurationValues(camera: Camera): Boolean {
    // The when covers every AlarmOutputType with no else branch, so a new type will not compile
    // until it is handled here. Only AREAS is checked further. If alarmOutputAreas holds {1: none,
    // 2: none, 3: none}, the filter leaves no candidate, and the result is false. Changing one
    // entry to far makes it true.
    return when (camera.alarmOutputType) {
        AlarmOutputType.DEFAULT -> true
        AlarmOutputType.WARNING-> true
        AlarmOutputType.BUZZER-> true
        AlarmOutputType.MODE5 -> true
        // Areas mode needs at least one output assigned to a real area position
        AlarmOutputType.AREAS -> AreaPositionEnum.entries.filter {it != AreaPositionEnum.none}.any { it in camera.alarmOutputAreas.values }
    }
}

@Composable
fun OutputConfiguration(camera: Camera, alarmOutputType: AlarmOutputType) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp)
    ) {
        // The branch follows the alarmOutputType parameter, not camera.alarmOutputType, so the
        // caller decides which type is shown. A null settings value gives a null Triple, and that
        // row then shows only its label.
        when (alarmOutputType) {
            AlarmOutputType.DEFAULT -> {
                TableHeader(true)
                TableRow(
                    stringResource(Res.string.alarm_type_output_alarm),
                    red900,
                    alarmOutputType.settings1?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
                TableRow(
                    stringResource(Res.string.alarm_type_output_no_alarm),
                    green900,
                    alarmOutputType.settings2?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
            }

            AlarmOutputType.WARNING -> {
                TableHeader(true)
                TableRow(
                    stringResource(Res.string.alarm_type_output_alarm),
                    red900,
                    alarmOutputType.settings1?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
                TableRow(
                    stringResource(Res.string.alarm_type_output_no_alarm),
                    green900,
                    alarmOutputType.settings2?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
            }

            AlarmOutputType.BUZZER -> {
                TableHeader(true)
                TableRow(
                    stringResource(Res.string.alarm_type_output_alarm),
                    red900,
                    alarmOutputType.settings1?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
                TableRow(
                    stringResource(Res.string.alarm_type_output_no_alarm),
                    green900,
                    alarmOutputType.settings2?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
                // BUZZER and MODE5 add a third, diagnostic row read from settings3. DEFAULT and
                // WARNING stop at two rows.
                TableRow(
                    stringResource(Res.string.alarm_type_output_diagnostic),
                    purple900,
                    alarmOutputType.settings3?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
            }

            AlarmOutputType.MODE5 -> {
                TableHeader(true)
                TableRow(
                    stringResource(Res.string.alarm_type_output_alarm),
                    red900,
                    alarmOutputType.settings1?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
                TableRow(
                    stringResource(Res.string.alarm_type_output_no_alarm),
                    green900,
                    alarmOutputType.settings2?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
                TableRow(
                    stringResource(Res.string.alarm_type_output_diagnostic),
                    purple900,
                    alarmOutputType.settings3?.toLabels(camera.invertedAlarmOutputsConfigs)
                )
            }

            AlarmOutputType.AREAS -> {
                // The list sets the row order to close, far, any, then autodiag_any.
                // AreaPositionEnum.none has no entry, so an output assigned to none never produces
                // a row.
                val areaPositions = listOf(
                    AreaPositionEnum.close to stringResource(
                        Res.string.alarm_type_output_alarm_area,
                        stringResource(Res.string.area_close)
                    ),
                    AreaPositionEnum.far to stringResource(
                        Res.string.alarm_type_output_alarm_area,
                        stringResource(Res.string.area_far)
                    ),
                    AreaPositionEnum.any to stringResource(Res.string.alarm_type_output_alarm_all_area),
                    AreaPositionEnum.autodiag_any to stringResource(Res.string.alarm_type_output_alarm_autodiag),
                )

                // Filtering runs over the fixed list, not over the map, so a position shared by
                // several outputs still gives one row. For example, {1: far, 2: far, 3: close}
                // gives a close row and then a far row.
                val filteredAreaPositions = areaPositions.filter { it.first in camera.alarmOutputAreas.values }
                // When no output is assigned to a listed position, even the header is skipped, and
                // the column stays empty.
                if (filteredAreaPositions.isNotEmpty()) {
                    TableHeader(true)
                    // Each row passes three flags saying which of outputs 1 to 3 are assigned to
                    // that position. In the example above, the far row gets (true, true, false). A
                    // missing key reads as null from the map, which compares false.
                    filteredAreaPositions.forEach { (position, label) ->
                        TableRow(
                            label = label,
                            labelColor = red900,
                            values = AlarmOutputType.settingsForAreas(
                                camera.invertedAlarmOutputsConfigs,
                                camera.alarmOutputAreas[1] == position,
                                camera.alarmOutputAreas[2] == position,
                                camera.alarmOutputAreas[3] == position
                            )
                        )
                    }       
                }
            }
        }
    }
}

@Composable
fun InputConfiguration(alarmInputType: AlarmInputType) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp)
    ) {
        // Calling without the output flag gives the two-column header that matches the two-string
        // TableRow below.
        TableHeader()
        // Two String arguments select the inputState/alarmStatus overload, because the other
        // overload expects a Color in second place.
        TableRow(
            stringResource(Res.string.alarm_type_type_up),
            if (alarmInputType.up) stringResource(Res.string.alarm_type_type_input_alarm_on) else stringResource(Res.string.alarm_type_type_input_alarm_off)
        )
        // Adds a thin gap between the two input rows.
        Spacer(Modifier.padding(vertical = 1.dp))
        TableRow(
            stringResource(Res.string.alarm_type_type_down),
            if (alarmInputType.down) stringResource(Res.string.alarm_type_type_input_alarm_on) else stringResource(Res.string.alarm_type_type_input_alarm_off)
        )
    }
}

/**
 * With output true, four weight-1 cells line up with a label plus three values from the first
 * TableRow overload. With output false, two cells line up with the input rows.
 */
@Composable
fun TableHeader(output: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background500)
            .fillMaxWidth(),
    ) {
        if (!output) {
            TableCell(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.alarm_type_type_input_state),
                isHeader = true
            )
            TableCell(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.alarm_type_output_alarm),
                isHeader = true
            )
        } else {
            // The blank corner cell holds the label column's width so the numbered output columns
            // align with the value cells.
            TableCell(
                modifier = Modifier.weight(1f),
                text = "",
                isHeader = true
            )
            TableCell(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.alarm_type_output_label, 1),
                isHeader = true
            )
            TableCell(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.alarm_type_output_label, 2),
                isHeader = true
            )
            TableCell(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.alarm_type_output_label, 3),
                isHeader = true
            )
        }
    }
}

@Composable
fun TableRow(
    label: String = "",
    labelColor: Color = Color.Unspecified,
    values: Triple<String, String, String>? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background300)
            .fillMaxWidth()
    ) {
        // The label cell takes the header background to set it apart from the value cells on
        // background300.
        TableCell(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(background500),
            text = label,
            textColor = labelColor
        )
        // When values is null, the label is the only weighted child, so it takes the whole row
        // width instead of staying in the first column.
        if (values != null) {
            TableCell(modifier = Modifier.weight(1f), text = values.first)
            TableCell(modifier = Modifier.weight(1f), text = values.second)
            TableCell(modifier = Modifier.weight(1f), text = values.third)
        }
    }
}

@Composable
fun TableRow(
    inputState: String,
    alarmStatus: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background300)
            .fillMaxWidth()
    ) {
        TableCell(modifier = Modifier.weight(1f), text = inputState)
        TableCell(modifier = Modifier.weight(1f), text = alarmStatus)
    }
}

@Composable
fun TableCell(
    modifier: Modifier,
    text: String,
    textColor: Color = Color.Unspecified,
    isHeader: Boolean = false
) {
    // Padding is added after the caller's modifier, so it falls inside the weight and background.
    // Header cells are bold, and all text is centred.
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        color = textColor,
        fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}
