package ui.connect.camera

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import data.models.camera.Area
import data.models.camera.Camera
import kotlinx.coroutines.CoroutineScope
import navigation.Route
import ui.connect.camera.screens.AreaSettings
import ui.connect.camera.screens.CameraFeedRoute
import ui.connect.camera.screens.OverscanCameraScreen
import utils.getQueryString

// Registers every screen of the camera configuration flow in the navigation graph.
@ExperimentalMaterial3Api
private fun NavGraphBuilder.cameraNavGraph(
    workingMode: WorkingMode,
    templateName: String,
    setName: (String) -> Unit,
    isCompanyShared: Boolean,
    isSystemTemplate: Boolean,
    updateCompanyShared: (Boolean) -> Unit,
    deleteArea: (Area) -> Unit,
    addArea: (videoUrl: String, success: String, failure: String) -> Unit,
    navigator: NavHostController,
    saveConfiguration: (onSuccess: (String) -> Unit) -> Unit,
    currentStep: State<CameraState>,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    onDone: () -> Unit,
    scaffoldBottomSheetType: MutableState<String?>,
    showUpdateCameraDialog: MutableState<Boolean?>,
    showFeedWindow: MutableState<Boolean?>,
    updateGlobalSettings: (Camera) -> Unit,
    resetCamera: () -> Unit,
    updateAlarmSettings: (Camera) -> Unit,
    updateCamera: (Camera) -> Unit,
    updateOverscan: (top: Int, bottom: Int, left: Int, right: Int) -> Unit,
    updateArea: (Area) -> Unit
) {
    composable(Route.ConnectCamera.path) {
        // scope2 is the destination's AnimatedContentScope, while scope is the coroutine scope
        // shared by the whole flow; the two are not interchangeable.
        connectCameraRoute(
            workingMode = workingMode,
            templateName = templateName,
            setName = setName,
            isCompanyShared = isCompanyShared,
            isSystemTemplate = isSystemTemplate,
            updateCompanyShared = updateCompanyShared,
            deleteArea = deleteArea,
            addArea = addArea,
            navigator = navigator,
            saveConfiguration = saveConfiguration,
            currentStep = currentStep,
            scope = scope,
            scaffoldState = scaffoldState,
            onDone = onDone,
            scaffoldBottomSheetType = scaffoldBottomSheetType,
            showUpdateCameraDialog = showUpdateCameraDialog,
            showFeedWindow = showFeedWindow,
            scope2 = this,
            entry = it
        )
    }

    // The areas screen gets only the shared state, with no update callbacks passed in.
    composable(Route.ConnectCameraAreas.path) {
        areasRoute(currentStep = currentStep, scope = this, entry = it)
    }

    composable(Route.ConnectCameraGlobalSettings.path) {
        globalSettingsRoute(
            updateGlobalSettings = updateGlobalSettings,
            currentStep = currentStep,
            workingMode = workingMode,
            saveConfiguration = saveConfiguration,
            scope = scope,
            scaffoldState = scaffoldState,
            onDone = onDone,
            navigator = navigator,
            resetCamera = resetCamera,
            scaffoldBottomSheetType = scaffoldBottomSheetType,
            showUpdateCameraDialog = showUpdateCameraDialog,
            showFeedWindow = showFeedWindow,
            scope2 = this,
            entry = it
        )
    }

    composable(Route.ConnectCameraAlarms.path) {
        alarmsRoute(
            navigator = navigator,
            updateAlarmSettings = updateAlarmSettings,
            currentStep = currentStep,
            scope = this,
            entry = it
        )
    }

    // The mode argument is declared here so this destination can be reached with it;
    // alarmsZoomArgument configures it.
    composable(
        route = Route.ConnectCameraAlarmsZoom.path,
        arguments = listOf(navArgument("mode") {
            alarmsZoomArgument()
        })
    ) {
        alarmsZoomRoute(currentStep = currentStep, scope = this, entry = it)
    }

    composable(Route.ConnectCameraSettings.path) {
        settingsRoute(
            navigator = navigator,
            updateCamera = updateCamera,
            currentStep = currentStep,
            scope = this,
            entry = it
        )
    }

    composable(Route.ConnectCameraOverscan.path) {
        overscanRoute(
            workingMode = workingMode,
            navigator = navigator,
            updateOverscan = updateOverscan,
            currentStep = currentStep,
            scope = this,
            entry = it
        )
    }

    // Declaring areaId here is what allows the destination to take that argument; its default
    // comes from areaIdArgument.
    composable(route = Route.ConnectCameraAreaSettings.path, arguments = listOf(
        navArgument("areaId") {
            areaIdArgument()
        }
    )) {
        areaSettingsRoute(
            updateArea = updateArea,
            navigator = navigator,
            deleteArea = deleteArea,
            currentStep = currentStep,
            scope = this,
            entry = it
        )
    }

    composable(Route.ConnectCameraFeed.path) {
        feedRoute(
            navigator = navigator, scope = this, entry = it
        )
    }
}

/**
 * Shows the overscan editor for the current camera. The four edges are forwarded in top, bottom,
 * left, right order, so every callback in the chain must keep that order.
 */
@Composable
private fun AnimatedContentScope.overscanRoute(
    workingMode: WorkingMode,
    navigator: NavHostController,
    updateOverscan: (Int, Int, Int, Int) -> Unit,
    currentStep: State<CameraState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Both values are read from currentStep on each composition, so the screen follows state
    // changes without holding its own copy.
    val overscan = cameraStateOf(currentStep).camera.overscan
    val sendingOverscan = cameraStateOf(currentStep).sendingOverscan
    OverscanCameraScreen(
        workingMode = workingMode,
        overscan = overscan,
        sendingOverscan = sendingOverscan,
        onBack = { navigator.popBackStack() },
        updateOverscan = { top, bottom, left, right ->
            overscanUpdateCallback(updateOverscan, top, bottom, left, right)
        }
    )
}

/**
 * The empty default lets the area settings route be opened without an areaId; it pairs with the
 * orEmpty fallback in areaSettingsRoute.
 */
private fun NavArgumentBuilder.areaIdArgument() {
    defaultValue = ""
}

/**
 * Opens the settings of one area, chosen by the areaId query parameter, alongside the camera, its
 * global settings and all areas for comparison.
 */
@Composable
private fun AnimatedContentScope.areaSettingsRoute(
    updateArea: (Area) -> Unit,
    navigator: NavHostController,
    deleteArea: (Area) -> Unit,
    currentStep: State<CameraState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // A missing areaId query parameter becomes an empty string rather than null, so AreaSettings
    // always receives a non-null selectedArea.
    val areaIdQueryString = entry.getQueryString()["areaId"].orEmpty()

    val camera = cameraStateOf(currentStep).camera
    val globalSettings = cameraStateOf(currentStep).globalSettings
    val areas = cameraStateOf(currentStep).areas

    AreaSettings(camera = camera,
        selectedArea = areaIdQueryString,
        globalSettings = globalSettings,
        areas = areas,
        updateArea = { area -> areaUpdateCallback(updateArea, area) },
        onNeedCopySettings = { areaId -> areaNavigateCallback(navigator, areaId) },
        onDeleteArea = { area -> areaDeleteCallback(deleteArea, navigator, area) },
        onNextStep = { nextStep -> areaNextStepCallback(navigator, nextStep) })
}

/**
 * Shows the live camera feed with the bottom bar hidden; going back pops this destination from the
 * back stack.
 */
@Composable
private fun AnimatedContentScope.feedRoute(
    navigator: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    CameraFeedRoute(
        hideBottomBar = true, onNavigateBack = { navigator.popBackStack() })
}
