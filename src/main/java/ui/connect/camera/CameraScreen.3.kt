package ui.connect.camera

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.mohamedrejeb.calf.picker.FilePickerFileType
import com.mohamedrejeb.calf.picker.FilePickerSelectionMode
import com.mohamedrejeb.calf.picker.rememberFilePickerLauncher
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import kotlinx.coroutines.CoroutineScope
import navigation.Route
import ui.connect.camera.screens.AlarmsSettings
import ui.connect.camera.screens.CameraGlobalSettings
import ui.connect.camera.screens.CameraSettings
import ui.connect.camera.screens.SelectedMode
import ui.connect.camera.screens.ZoomAlarmInputOutputActions
import ui.connect.camera.screens.ZoomAreaActions
import utils.getQueryString

/* -------------------------------------------------------------------------------------------------
 * Navigation computations
 * -------------------------------------------------------------------------------------------------
 */

@Composable
private fun zoomAreaContent(
    currentStep: State<CameraState>,
    contentScope: AnimatedContentScope,
    it: NavBackStackEntry,
) {
    ZoomAreaActions(
        cameraState(currentStep).camera,
        cameraState(currentStep).areas,
        cameraState(currentStep).globalSettings
    )
}

@Composable
private fun globalSettingsContent(
    updateGlobalSettings: (CameraSettingsApp) -> Unit,
    currentStep: State<CameraState>,
    workingMode: WorkingMode,
    saveConfiguration: (NextStep) -> Unit,
    coroutineScope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    onDone: (() -> Unit)?,
    navigator: NavHostController,
    resetCamera: (() -> Unit)?,
    scaffoldBottomSheetType: MutableState<BottomSheetType>,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    contentScope: AnimatedContentScope,
    it: NavBackStackEntry,
) {
    val type = FilePickerFileType.Custom(listOf("image/*"))
    val mode = FilePickerSelectionMode.Single

    // The launcher is remembered across recompositions; it accepts only image MIME types and a
    // single file, and passes the result to onFilesPicked together with the current step.
    val pickerLauncher = rememberFilePickerLauncher(
        type = type,
        selectionMode = mode,
        onResult = { files ->
            onFilesPicked(updateGlobalSettings, currentStep, files)
        }
    )

    // On cancel the camera is reset before onDone runs, so the caller continues with the reset
    // state; each callback is skipped when null.
    CameraGlobalSettings(
        workingMode = workingMode,
        cameraSettingsApp = cameraState(currentStep).globalSettings,
        needUpdate = cameraState(currentStep).needUpdate,
        onNextStep = { handleNextStep(saveConfiguration, navigator, coroutineScope, onDone, currentStep, scaffoldBottomSheetType, scaffoldState, showUpdateCameraDialog, showFeedWindow, it) },
        onCancel = {
            resetCamera?.invoke()
            onDone?.invoke()
        },
        onCameraSettingsAppChange = { onGlobalSettingsChanged(updateGlobalSettings, it) },
        onSelectFile = { pickerLauncher.launch() }
    )
}

@Composable
private fun alarmSettingsContent(
    navigator: NavHostController,
    updateAlarmSettings: (Camera) -> Unit,
    currentStep: State<CameraState>,
    contentScope: AnimatedContentScope,
    it: NavBackStackEntry,
) {
    AlarmsSettings(
        camera = cameraState(currentStep).camera,
        areas = cameraState(currentStep).areas,
        onModeChange = { onModeSelected(navigator, it) },
        onCameraChange = { onAlarmCameraChanged(updateAlarmSettings, it) }
    )

}

/**
 * A default for the mode argument lets a route that declares it be reached without passing a mode,
 * instead of failing on a missing argument.
 */
private val modeArgumentDefaultValue: NavArgumentBuilder.() -> Unit = {
    defaultValue = ""
}

@Composable
private fun zoomAlarmContent(
    currentStep: State<CameraState>,
    contentScope: AnimatedContentScope,
    it: NavBackStackEntry,
) {
    // The mode is parsed from the back stack entry's query string, so it follows the route that
    // opened this screen, not the camera state.
    val mode = SelectedMode.fromValue(getQueryString(it)["mode"])
    ZoomAlarmInputOutputActions(
        cameraState(currentStep).camera,
        cameraState(currentStep).areas,
        mode
    )
}

@Composable
private fun cameraSettingsContent(
    navigator: NavHostController,
    updateCamera: (Camera) -> Unit,
    currentStep: State<CameraState>,
    contentScope: AnimatedContentScope,
    it: NavBackStackEntry,
) {
    // Changing areas leaves this screen for the areas route rather than editing them here.
    CameraSettings(
        cameraState(currentStep).camera,
        cameraState(currentStep).globalSettings,
        cameraState(currentStep).areas,
        onAreaChange = { navigator.navigate(Route.ConnectCameraAreas.path) },
        onCameraChange = { onCameraChanged(updateCamera, it) },
    )
}

/**
 * Reading State.value inside a composable registers the read, so each screen here recomposes when
 * the camera state changes, and every call returns the latest value rather than an earlier one.
 */
private fun cameraState(step: State<CameraState>): CameraState = step.value
