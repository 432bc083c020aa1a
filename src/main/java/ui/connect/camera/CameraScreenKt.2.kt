package ui.connect.camera

import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import navigation.Route
import ui.components.BottomSheet
import ui.connect.CameraState
import ui.connect.camera.screens.CameraFeedRoute
import unnamed.isMultiWindowCapable
import utils.runOnMainThread

private fun setIsRoot(isRoot: MutableState<Boolean>, value: Boolean) {
    isRoot.value = value
}

private fun getTitle(title: MutableState<String>): String = title.value

private fun setTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun getHideSettings(hideSettings: MutableState<Boolean>): Boolean = hideSettings.value

private fun setHideSettings(hideSettings: MutableState<Boolean>, value: Boolean) {
    hideSettings.value = value
}

private fun getShowUpdateCameraDialog(showUpdateCameraDialog: MutableState<Boolean>): Boolean =
    showUpdateCameraDialog.value

private fun setShowUpdateCameraDialog(showUpdateCameraDialog: MutableState<Boolean>, value: Boolean) {
    showUpdateCameraDialog.value = value
}

private fun getUpdateResult(updateResult: MutableState<Boolean?>): Boolean? = updateResult.value

private fun setUpdateResult(updateResult: MutableState<Boolean?>, value: Boolean?) {
    updateResult.value = value
}

private fun getShowConfirmExit(showConfirmExit: MutableState<Boolean>): Boolean = showConfirmExit.value

private fun setShowConfirmExit(showConfirmExit: MutableState<Boolean>, value: Boolean) {
    showConfirmExit.value = value
}

private fun getShowFeedWindow(showFeedWindow: MutableState<Boolean>): Boolean = showFeedWindow.value

private fun setShowFeedWindow(showFeedWindow: MutableState<Boolean>, value: Boolean) {
    showFeedWindow.value = value
}

// On the root screen, ask for confirmation before leaving; otherwise go back one screen.
private fun handleBack(
    navigator: NavHostController,
    isRoot: MutableState<Boolean>,
    showConfirmExit: MutableState<Boolean>,
): Any =
    if (getIsRoot(isRoot)) setShowConfirmExit(showConfirmExit, true) else navigator.popBackStack()

@Composable
private fun CameraFeedWindow(showFeedWindow: MutableState<Boolean>) {
    // Closing the window clears showFeedWindow, the same flag that CAMERA_FEED sets to open it.
    CameraFeedRoute(false, onClose = { setShowFeedWindow(showFeedWindow, false) })
}

private fun onNextActions(
    saveConfiguration: ((() -> Unit) -> Unit)?,
    navigator: NavHostController,
    scope: CoroutineScope,
    onDone: () -> Unit,
    currentStep: State<CameraState>,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    action: NextStep,
) {
    // This when has no else branch, so every NextStep case is handled here. A newly added step
    // will not compile until it gets its own branch.
    when (action) {
        // When saveConfiguration is null, DONE does nothing. Otherwise the finishing steps run
        // only after the save reports completion, and runOnMainThread routes them to the main
        // thread, because they change sheet and Compose state.
        NextStep.DONE -> saveConfiguration?.invoke {
            runOnMainThread {
                onNextActionsDone(
                    scope,
                    onDone,
                    currentStep,
                    scaffoldBottomSheetType,
                    scaffoldState
                )
            }
        }

        NextStep.AREAS -> navigator.navigate(Route.ConnectCameraAreas.path)
        // The firmware update step only raises the dialog flag. It does not navigate.
        NextStep.CAMERA_FIRMWARE_UPDATE -> setShowUpdateCameraDialog(showUpdateCameraDialog, true)
        // The area settings route is built from the step's value as text, so it changes with
        // whatever that value holds.
        NextStep.AREA_SETTINGS -> navigator.navigate(goToAreaSettings(action.value.toString()))
        NextStep.CAMERA_SETTINGS -> navigator.navigate(Route.ConnectCameraSettings.path)
        NextStep.ALARM_SETTINGS -> navigator.navigate(Route.ConnectCameraAlarms.path)
        NextStep.ALARM_SETTINGS_OVERSCAN -> navigator.navigate(Route.ConnectCameraOverscan.path)
        NextStep.CAMERA_FEED -> {
            // Where separate windows are supported, the feed opens in its own window.
            if (isMultiWindowCapable()) {
                setShowFeedWindow(showFeedWindow, true)
            } else {
                navigator.navigate(Route.ConnectCameraFeed.path)
            }
        }
    }
}

private fun triggerTemplatePicker(
    scope: CoroutineScope,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState,
) {
    // Each call launches a new coroutine in the given scope, so repeated taps can start
    // overlapping expand animations.
    scope.launch {
        // The sheet type is set before expanding so the sheet opens already showing the template
        // picker. expand() suspends until the animation ends, which is why this runs in a launched
        // coroutine.
        scaffoldBottomSheetType.value = CameraBottomSheetType.PICK_TEMPLATE_TO_LOAD_IN_CAMERA
        scaffoldState.bottomSheetState.expand()
    }
}

@Composable
private fun CameraScreenSheet(
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState,
    onDone: () -> Unit,
    scope: CoroutineScope,
    sendFeedback: KFunction<*>,
    useTemplateForTheCurrentConnectedCamera: (String) -> Unit,
    navigator: NavHostController,
    currentStep: State<CameraState>,
    workingMode: WorkingMode,
    templateName: String,
    setName: (String) -> Unit,
    isCompanyShared: Boolean,
    isSystemTemplate: Boolean,
    updateCompanyShared: (Boolean) -> Unit,
    deleteArea: (String) -> Unit,
    addArea: (String, String, String) -> Unit,
    saveConfiguration: ((() -> Unit) -> Unit)?,
    updateGlobalSettings: (Any?) -> Unit,
    resetCamera: () -> Unit,
    updateAlarmSettings: (Any?) -> Unit,
    updateCamera: (Any?) -> Unit,
    updateOverscan: (Any?, Any?, Any?, Any?) -> Unit,
    updateArea: (Any?) -> Unit,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
) {
    BottomSheet(
        scaffoldState = scaffoldState,
        sheetContent = {
            CameraSheetContent(
                scaffoldBottomSheetType,
                onDone,
                scope,
                sendFeedback,
                useTemplateForTheCurrentConnectedCamera,
                scaffoldState,
                this
            )
        },
        gesturesEnabled = scaffoldBottomSheetType.value != CameraBottomSheetType.FEEDBACK,
        content = {
            CameraSheetPage(
                scaffoldState,
                navigator,
                currentStep,
                workingMode,
                templateName,
                setName,
                isCompanyShared,
                isSystemTemplate,
                updateCompanyShared,
                deleteArea,
                addArea,
                saveConfiguration,
                scope,
                onDone,
                updateGlobalSettings,
                resetCamera,
                updateAlarmSettings,
                updateCamera,
                updateOverscan,
                updateArea,
                scaffoldBottomSheetType,
                showUpdateCameraDialog,
                showFeedWindow,
                it
            )
        },
    )
}
