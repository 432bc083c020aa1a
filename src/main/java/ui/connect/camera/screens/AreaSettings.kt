/*
 * Composable screen for editing one detection area of a camera. It keeps a locally edited copy of
 * the selected area in state and sends every change back through onSave. Two sticky headers stay
 * pinned while the body scrolls: one holds the area chooser and a delete action, and the other
 * holds a zoom preview of all areas. The body edits detection types, sensitivity, position and
 * size. Switching areas, deleting an area and moving to the zoom step all go out through
 * callbacks, so the caller owns the area list and the selection.
 */
package ui.connect.camera.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.capitalize
import androidx.compose.ui.text.intl.Locale as ComposeLocale
import androidx.compose.ui.unit.dp
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.area
import garsarel.composeapp.generated.resources.area_position
import garsarel.composeapp.generated.resources.areaHeight
import garsarel.composeapp.generated.resources.areaHorizontalOffset
import garsarel.composeapp.generated.resources.areaVerticalOffset
import garsarel.composeapp.generated.resources.areaWidth
import garsarel.composeapp.generated.resources.area_size
import garsarel.composeapp.generated.resources.cancel
import garsarel.composeapp.generated.resources.confirm_delete_content
import garsarel.composeapp.generated.resources.confirm_delete_title
import garsarel.composeapp.generated.resources.delete
import garsarel.composeapp.generated.resources.detection_type
import garsarel.composeapp.generated.resources.sensitivity
import data.models.camera.Area
import data.models.camera.AreaSensitivity
import data.models.camera.AreaType
import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.CameraPositionEnum
import data.models.camera.CameraSettingsApp
import org.jetbrains.compose.resources.stringResource
import ui.components.BxOutlinedDropdownMenu
import ui.components.Dialog
import ui.components.TitleWithTextAction
import ui.connect.camera.NextStep
import ui.connect.camera.components.TitleAndDropdown
import ui.connect.camera.components.TitleAndStepper
import ui.connect.camera.components.YellowTitle
import ui.connect.camera.components.ZoomAreasComponent
import unnamed.dialogBackground
import unnamed.primary900
import utils.roundTo

/**
 * The areas parameter must contain an area whose id equals selectedAreaId. If none matches, the
 * first lookup below throws NoSuchElementException.
 */
@Composable
fun AreaSettings(
    camera: Camera,
    cameraSettingsApp: CameraSettingsApp,
    areas: Areas = Areas(listOf()),
    selectedAreaId: String,
    onSave: (Area) -> Unit,
    onAreaChange: (String) -> Unit,
    onDeleteArea: (Area) -> Unit,
    onNext: (NextStep) -> Unit,
) {
    // The remember call has no keys, so this state is filled from selectedAreaId only when it
    // first enters composition. Later edits replace it with copies, and recompositions with a
    // different selectedAreaId do not reseed it.
    var area by remember {
        mutableStateOf(areas.all().first { it.id == selectedAreaId })
    }
    // Holds the id of the area waiting for delete confirmation. The dialog shows while this is
    // non-empty, and dismissing or closing the dialog clears it again.
    var confirmDelete by remember { mutableStateOf("") }
    // Keyed on area, so onSave runs once on first composition and again whenever area is replaced
    // by an unequal copy. Several writes made inside one callback therefore reach onSave only as
    // the final value.
    LaunchedEffect(area) {
        onSave(area)
    }
    // The confirm path hands the area being edited to onDeleteArea rather than looking up the
    // stored id.
    if (confirmDelete.isNotEmpty()) {
        Dialog(modifier = Modifier.testTag("confirm_delete_dialog"),
            title = stringResource(Res.string.confirm_delete_title),
            content = stringResource(Res.string.confirm_delete_content),
            confirmText = stringResource(Res.string.delete),
            cancelText = stringResource(Res.string.cancel),
            onDismiss = {
                confirmDelete = ""
            },
            onConfirm = {
                onDeleteArea(area)
            },
            onClose = {
                confirmDelete = ""
            },
            containerColor = dialogBackground)
    }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        stickyHeader {
            Column(
                modifier = Modifier.fillMaxWidth().background(primary900),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With only one area, onAction is null, so the last remaining area cannot be
                // deleted from this screen.
                TitleWithTextAction(
                    title = stringResource(Res.string.area),
                    action = stringResource(Res.string.delete),
                    actionTestTag = "triggerDelete",
                    onAction = if (areas.size > 1) {
                        { confirmDelete = area.id }
                    } else {
                        null
                    },
                )
                // An unnamed area gets a label from its 1-based position. For example, the third
                // area with a null name shows as the area string followed by " 3". The selected
                // index is mapped back to an id through the same areas.all() order.
                BxOutlinedDropdownMenu(modifier = Modifier.fillMaxWidth(),
                    items = areas.all().mapIndexed { index, item ->
                        Pair(
                            item.name ?: (stringResource(Res.string.area) + " " + (index + 1)),
                            selectedAreaId == item.id,
                        )
                    }, onItemSelected = {
                        onAreaChange(areas.all()[it].id)
                    })
            }
        }
        // The second pinned header keeps the camera preview visible while the area fields scroll
        // beneath it.
        stickyHeader {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(primary900).padding(bottom = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.padding(8.dp))
                TitleWithTextAction(
                    title = "Camera",
                    action = "Zoom",
                    onAction = {onNext(NextStep.AREAS)},
                )
                Spacer(modifier = Modifier.padding(8.dp))
                // Tapping the preview and tapping the Zoom action both lead to NextStep.AREAS.
                ZoomAreasComponent(modifier = Modifier.clickable {
                    onNext(NextStep.AREAS)
                },
                    camera = camera,
                    settings = cameraSettingsApp,
                    areas = Areas((areas.all().filter { it.id != area.id } + listOf(area)).sortedBy { it.position }),
                    activeAreaId = selectedAreaId,
                    onAreaClick = {
                        onAreaChange(it.id)
                    })
            }
        }
        // Every field below writes a new copy into area, which triggers the onSave effect above.
        item {
            TitleAndDropdown(
                title = stringResource(Res.string.detection_type),
                multiple = true,
                testTag = "detection_type",
                items = AreaType.entries.map { type ->
                    Pair(
                        first = type.name.lowercase().capitalize(ComposeLocale.current),
                        second = area.type.contains(type)
                    )
                },
                onItemSelected = { index ->
                    val selectedAreaType = AreaType.entries[index]
                    val list = area.type.toMutableList()
                    if (list.contains(selectedAreaType)) {
                        list.remove(selectedAreaType)
                    } else {
                        list.add(selectedAreaType)
                    }
                    area = area.copy(type = list)
                    // At least one detection type must stay selected
                    if (area.type.isEmpty()) {
                        // Trace: with type = [pedestrians], tapping pedestrians removes it and
                        // leaves an empty list, which is then reset to [pedestrians]. Deselecting
                        // the last remaining type of any other kind also ends on pedestrians.
                        area = area.copy(type = listOf(AreaType.pedestrians))
                    }
                }
            )
            // A single choice, unlike the detection types. The label is the enum name lowercased
            // and then capitalized in the current locale, so a name like HIGH shows as "High".
            TitleAndDropdown(
                title = stringResource(Res.string.sensitivity),
                items = AreaSensitivity.entries.map { s ->
                    Pair(
                        first = s.name.lowercase().capitalize(ComposeLocale.current),
                        second = area.sensitivity == s
                    )
                },
                onItemSelected = { index ->
                    area = area.copy(sensitivity = AreaSensitivity.entries[index])
                }
            )
            YellowTitle(stringResource(Res.string.area_position))
            // The lateral offset may go down to -100 in steps of 0.1. Each value is rounded to 2
            // decimals so repeated steps do not gather floating-point drift: 0.1 + 0.2 gives
            // 0.30000000000000004, which is stored as 0.3. The arrows are swapped for
            // front-mounted cameras.
            TitleAndStepper(title = stringResource(Res.string.areaHorizontalOffset),
                initialValue = area.lateralOffset,
                isArrow = true,
                swapArrows = camera.position == CameraPositionEnum.FRONT,
                min = -100.0,
                step = .1,
                unit = cameraSettingsApp.unit.value,
                onValueChange = {
                    area = area.copy(lateralOffset = roundTo(it, 2))
                })
            // The vertical offset cannot go below 0. It uses the same step and rounding as the
            // lateral offset.
            TitleAndStepper(title = stringResource(Res.string.areaVerticalOffset),
                initialValue = area.verticalOffset,
                isArrow = true,
                swapArrows = camera.position == CameraPositionEnum.FRONT,
                isVertical = true,
                min = 0.0,
                step = .1,
                unit = cameraSettingsApp.unit.value,
                onValueChange = {
                    area = area.copy(verticalOffset = roundTo(it, 2))
                })
            YellowTitle(stringResource(Res.string.area_size))
            // The height has a minimum of 1 and no step argument, so the stepper's default step
            // applies. Its value is stored without rounding.
            TitleAndStepper(title = stringResource(Res.string.areaHeight),
                initialValue = area.height,
                isArrow = false,
                min = 1.0,
                unit = cameraSettingsApp.unit.value,
                onValueChange = {
                    area = area.copy(height = it)
                })
            // The width follows the same rules as the height: a minimum of 1, the default step,
            // and no rounding.
            TitleAndStepper(title = stringResource(Res.string.areaWidth),
                initialValue = area.width,
                isArrow = false,
                min = 1.0,
                unit = cameraSettingsApp.unit.value,
                onValueChange = {
                    area = area.copy(width = it)
                })
            // Adds trailing space so the last stepper is not flush with the bottom of the list.
            Spacer(modifier = Modifier.padding(16.dp))
        }
    }
}
