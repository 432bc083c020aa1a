/*
 * Composable screen that edits one camera's position, mirroring, resolution and frame rate. It
 * keeps a working copy of the camera in remembered state. Each control replaces that copy with a
 * `copy()` holding one changed field, which triggers recomposition. The effect keyed on the camera
 * then hands every new value to `onSave`. The Zoom action only calls `zoomArea`.
 */
package ui.connect.camera.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.capitalize
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.camera_advanced_settings
import garsarel.composeapp.generated.resources.camera_fps
import garsarel.composeapp.generated.resources.camera_mirror
import garsarel.composeapp.generated.resources.camera_mirrored
import garsarel.composeapp.generated.resources.camera_position
import garsarel.composeapp.generated.resources.camera_resolution

import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.CameraPositionEnum
import data.models.camera.CameraSettingsApp
import data.models.camera.FPSEnum
import data.models.camera.ResolutionEnum

import org.jetbrains.compose.resources.stringResource

import ui.components.CollapsibleWithTitle
import ui.components.TitleWithTextAction
import ui.components.ToggleListItem
import ui.connect.camera.components.TitleAndDropdown
import ui.connect.camera.components.ZoomAreasComponent

@Composable
fun CameraSettings(
    initialCamera: Camera, settings: CameraSettingsApp, areas: Areas, zoomArea: () -> Unit,
    onSave: (Camera) -> Unit
) {
    // The `remember` call has no key, so `initialCamera` is read only on first composition; a
    // different camera passed in later is ignored until this composable leaves composition.
    val cameraState = remember { mutableStateOf(initialCamera) }
    val camera = cameraState.value

    // Every change to the camera is saved right away
    LaunchedEffect(camera) {
        // The effect also runs on first composition, so `onSave` receives the initial camera once
        // before any edit. After that it reruns only when the new camera is not equal to the
        // previous key, so re-selecting the current option saves nothing.
        onSave(cameraState.value)
    }

    // The padding comes after `verticalScroll`, so it insets the scrolled content rather than the
    // scroll container.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
    ) {
        Spacer(Modifier.padding(8.dp))

        TitleWithTextAction(
            title = "Camera " + camera.serial, action = "Zoom"
        ) {
            zoomArea()
        }

        Spacer(Modifier.padding(8.dp))

        // It gets the edited camera from state, so it reflects changes as soon as they are made.
        ZoomAreasComponent(camera = camera, areas = areas, settings = settings)

        Spacer(Modifier.padding(8.dp))

        // The callback index points into CameraPositionEnum.entries; it stays correct only because
        // items is built from entries in the same order. The same holds for the two dropdowns
        // below.
        TitleAndDropdown(
            stringResource(Res.string.camera_position), testTag = "camera_position_dropdown", items = CameraPositionEnum.entries
                .map { it.name.lowercase().capitalize(Locale.current) to (camera.position == it) }) { positionIndex ->
            cameraState.value = cameraState.value.copy(position = CameraPositionEnum.entries[positionIndex])
        }

        Spacer(Modifier.padding(8.dp))

        Text(stringResource(Res.string.camera_mirror))

        Spacer(Modifier.padding(8.dp))

        // The switch shows `mirroredImage` from the working copy and writes the toggled value back
        // into it.
        ToggleListItem(
            label = stringResource(Res.string.camera_mirrored),
            state = camera.mirroredImage,
            onToggle = { cameraState.value = cameraState.value.copy(mirroredImage = it) }
        )

        Spacer(Modifier.padding(8.dp))

        CollapsibleWithTitle(stringResource(Res.string.camera_advanced_settings)) {
            // Each item pairs a label with whether that entry is the camera's current value, so
            // exactly one item is marked selected.
            TitleAndDropdown(
                stringResource(Res.string.camera_resolution),
                items = ResolutionEnum.entries.map {
                    // A constant named `FULL_HD` becomes "full hd" after the replace and lowercase
                    // steps, then "Full hd" after `capitalize`.
                    it.name.replace("_", " ").lowercase()
                        .capitalize(Locale.current) to (camera.resolution == it)
                }) { resolutionIndex ->
                cameraState.value =
                    cameraState.value.copy(resolution = ResolutionEnum.entries[resolutionIndex])
            }
            // Labels here use each entry's numeric `value` rather than its name.
            TitleAndDropdown(
                stringResource(Res.string.camera_fps),
                items = FPSEnum.entries.map { it.value.toString() to (camera.fps == it) }) { fpsIndex ->
                cameraState.value = cameraState.value.copy(fps = FPSEnum.entries[fpsIndex])
            }
        }

        // The larger spacer leaves room below the last control at the end of the scroll.
        Spacer(Modifier.padding(16.dp))
    }
}
