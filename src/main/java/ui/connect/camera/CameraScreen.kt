/*
 * Hosts the camera configuration flow: a bottom-sheet scaffold whose body is a NavHost of setting
 * screens, plus dialogs for exit confirmation, firmware update and sending progress, and a
 * separate feed window. CameraScreen collects the CameraState flow into one State that every
 * destination reads through cameraState, so screens recompose on each new state. It also keeps
 * MutableState flags for the title, root status and dialogs, which the small helper functions read
 * and write. User actions pass from the screens through wrapper functions to the nullable
 * callbacks given to CameraScreen; most wrappers call them with ?.invoke, so a null callback makes
 * the action do nothing. onNextActions turns NextStep values into navigation, the update dialog or
 * the feed window; for DONE it saves and then opens either the feedback sheet or calls onDone.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)

package ui.connect.camera

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.mohamedrejeb.calf.io.KmpFile
import com.mohamedrejeb.calf.picker.FilePickerFileType
import com.mohamedrejeb.calf.picker.FilePickerSelectionMode
import com.mohamedrejeb.calf.picker.rememberFilePickerLauncher
import data.models.Feedback
import data.models.camera.Area
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.area_close
import garsarel.composeapp.generated.resources.area_far
import garsarel.composeapp.generated.resources.confirm_exit_cancel
import garsarel.composeapp.generated.resources.confirm_exit_confirm
import garsarel.composeapp.generated.resources.confirm_exit_content
import garsarel.composeapp.generated.resources.confirm_exit_title
import garsarel.composeapp.generated.resources.install_done
import garsarel.composeapp.generated.resources.install_done_content
import garsarel.composeapp.generated.resources.install_failed
import garsarel.composeapp.generated.resources.ok
import garsarel.composeapp.generated.resources.path_connect_camera_alarms
import garsarel.composeapp.generated.resources.path_connect_camera_alarms_zoom
import garsarel.composeapp.generated.resources.path_connect_camera_area_settings
import garsarel.composeapp.generated.resources.path_connect_camera_areas
import garsarel.composeapp.generated.resources.path_connect_camera_main
import garsarel.composeapp.generated.resources.path_connect_camera_settings
import garsarel.composeapp.generated.resources.path_connect_global_settings
import garsarel.composeapp.generated.resources.update_progress_content
import io.github.aakira.napier.Napier
import kotlin.reflect.KSuspendFunction1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import navigation.Route
import org.jetbrains.compose.resources.stringResource
import ui.components.BottomSheet
import ui.components.Dialog
import ui.connect.CameraState
import ui.connect.camera.components.ConfiguringDialog
import ui.connect.camera.components.FeedBackComponent
import ui.connect.camera.components.UpdateDialog
import ui.connect.camera.screens.AlarmsSettings
import ui.connect.camera.screens.AreaSettings
import ui.connect.camera.screens.CameraFeedRoute
import ui.connect.camera.screens.CameraGlobalSettings
import ui.connect.camera.screens.CameraMainActions
import ui.connect.camera.screens.CameraSettings
import ui.connect.camera.screens.OverscanCameraScreen
import ui.connect.camera.screens.SelectedMode
import ui.connect.camera.screens.ZoomAlarmInputOutputActions
import ui.connect.camera.screens.ZoomAreaActions
import ui.connect.components.ConnectScaffold
import ui.template.TemplatePickerBottomSheet
import unnamed.OpenComposableInNewWindow
import unnamed.WindowOptions
import unnamed.isMultiWindowCapable
import utils.currentDestinationFlow
import utils.noRippleClickable
import utils.queryString
import utils.replaceBy
import utils.runOnMainThread

// Builds the route to the settings of the given area.
fun goToAreaSettings(areaId: String): String =
    Route.ConnectCameraAreaSettings.path.replace("{areaId}", areaId)

/*-----------------------------------------------------------------
*       Confirmation dialog
*------------------------------------------------------------------*/
@Composable
fun confirmBackExit(onCancel: () -> Unit, onValidate: () -> Unit) {
    // onDismiss and onClose both go to onCancel, so only the confirm action calls onValidate and
    // leaves the flow.
    Dialog(
        title = stringResource(Res.string.confirm_exit_title),
        content = stringResource(Res.string.confirm_exit_content),
        confirmText = stringResource(Res.string.confirm_exit_confirm),
        cancelText = stringResource(Res.string.confirm_exit_cancel),
        onDismiss = onCancel,
        onConfirm = { onValidate() },
        onClose = onCancel
    )
}

/**
 * Entry composable of the flow. Only currentState is required; every other action is nullable and,
 * when null, either hides the matching button or turns the action into a no-op. workingMode
 * decides which top-bar buttons appear: the template picker outside TEMPLATE mode and the share
 * button only inside it.
 */
@Composable
fun CameraScreen(
    currentState: MutableStateFlow<CameraState>,
    workingMode: WorkingMode? = WorkingMode.CONFIGURATION,
    templateId: String? = "",
    templateName: String? = "",

    setName: ((name: String) -> Unit)? = null,
    isCompanyShared: Boolean = false,
    isSystemTemplate: Boolean = false,
    updateCompanyShared: ((active: Boolean) -> Unit)? = null,
    updateCameraFirmware: ((firmware: KmpFile, onResult: (Boolean) -> Unit) -> Unit)? = null,

    saveConfiguration: (((onDone: () -> Unit) -> Unit))? = null,
    sendFeedback: KSuspendFunction1<Feedback, Unit>? = null,
    resetCamera: (() -> Unit)? = null,

    updateGlobalSettings: ((settings: CameraSettingsApp) -> Unit)? = null,
    updateAlarmSettings: ((camera: Camera) -> Unit)? = null,
    updateCamera: ((camera: Camera) -> Unit)? = null,
    updateOverscan: ((top: Int, bottom: Int, left: Int, right: Int) -> Unit)? = null,
    addArea: ((name: String, settings: String, onSuccess: (Area) -> Unit) -> Unit)? = null,
    updateArea: ((area: Area) -> Unit)? = null,
    deleteArea: ((area: Area) -> Unit)? = null,

    useTemplateForTheCurrentConnectedCamera: ((CameraState) -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null
) {
    // The controller is remembered here and passed to every destination and helper, so all
    // navigation in the flow goes through this one back stack.
    val navigator = rememberNavController()
    // Collection follows the lifecycle (by default it pauses below STARTED). The State itself is
    // passed down rather than its value, so each screen that reads it through cameraState
    // recomposes when a new CameraState arrives.
    val currentStep = currentState.collectAsStateWithLifecycle()
    // Scope tied to this composition; sheet expand/hide and feedback sending are launched in it,
    // so they are cancelled when CameraScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Bottom sheet
    val scaffoldBottomSheetType = remember { mutableStateOf(CameraBottomSheetType.FEEDBACK) }
    // The sheet starts Hidden, and skipHiddenState = false keeps Hidden reachable; hide() in
    // collapseScaffoldSheet needs that to dismiss the sheet completely.
    val scaffoldState = rememberBottomSheetScaffoldState(
        rememberStandardBottomSheetState(
            SheetValue.Hidden, skipHiddenState = false
        )
    )

    // Navigation
    val isRoot = remember { mutableStateOf(false) }
    // An empty title hides the top bar (see hideTopBar); the route block below rewrites it on each
    // recomposition where a route is known.
    val title = remember { mutableStateOf("") }
    // True on the global settings screen, where the settings action is removed.
    val hideSettings = remember { mutableStateOf(false) }

    // Dialogs
    val showUpdateCameraDialog = remember { mutableStateOf(false) }
    // null while no firmware result is known; true or false once updateCameraFirmware reports
    // back. Only dismissUpdateCameraDialog resets it to null.
    val updateResult = remember { mutableStateOf<Boolean?>(null) }
    // Set by handleBack on the root screen; while true, confirmBackExit is shown.
    val showConfirmExit = remember { mutableStateOf(false) }
    // Set when CAMERA_FEED is chosen on a multi-window platform; while true, the feed is drawn in
    // a separate window.
    val showFeedWindow = remember { mutableStateOf(false) }

    // Route pattern of the current destination. It is null until the NavHost has a destination;
    // title, root and settings flags then keep their last values.
    val currentRoute = navigator.currentDestinationFlow
        .collectAsStateWithLifecycle(null).value?.route


    currentRoute?.let {
        // True only on the start destination; handleBack uses it to choose between the exit dialog
        // and popping one screen.
        val isRootValue = (it == Route.ConnectCamera.path)
        setIsRoot(isRoot, isRootValue)

        // Holds when the global settings path begins with the current route, which includes the
        // two being equal; the settings button is then hidden so it cannot reopen the screen
        // already shown.
        val hideSettingsValue = Route.ConnectCameraGlobalSettings.path.startsWith(it)
        setHideSettings(hideSettings, hideSettingsValue)

        // Collected only for the debug log below.
        val backStackRoutesRaw = navigator.currentBackStack.value
            .map { b -> b.destination.route }
        Napier.d("Current route: $it, isRoot: ${getIsRoot(isRoot)}, hideSettings: ${getHideSettings(hideSettings)}, backStack: $backStackRoutesRaw", tag = "CameraScreen")

        // Branches are tried in order and the first match wins. Area settings and alarms zoom test
        // whether the current route starts with their path; the others test whether their path
        // starts with the current route. Overscan and feed get an empty title, which hides the top
        // bar. Any unmatched route falls back to the main title.
        setTitle(title, when {
            it == Route.ConnectCamera.path -> stringResource(Res.string.path_connect_camera_main)

            it.startsWith(Route.ConnectCameraAreaSettings.path) -> stringResource(Res.string.path_connect_camera_area_settings)

            Route.ConnectCameraSettings.path.startsWith(it) -> stringResource(Res.string.path_connect_camera_settings)

            Route.ConnectCameraAlarms.path.startsWith(it) -> stringResource(Res.string.path_connect_camera_alarms)

            it.startsWith(Route.ConnectCameraAlarmsZoom.path) -> stringResource(Res.string.path_connect_camera_alarms_zoom)

            Route.ConnectCameraAreas.path.startsWith(it) -> stringResource(Res.string.path_connect_camera_areas)

            Route.ConnectCameraGlobalSettings.path.startsWith(it) -> stringResource(Res.string.path_connect_global_settings)

            Route.ConnectCameraOverscan.path.startsWith(it) -> ""
            Route.ConnectCameraFeed.path.startsWith(it) -> ""
            else -> stringResource(Res.string.path_connect_camera_main)
        })
    }

    // Back handler
    val onBackExit: () -> Unit = remember(navigator) { { handleBack(navigator, isRoot, showConfirmExit) } }
    BackHandler(enabled = false, onBack = onBackExit)

    if (getShowConfirmExit(showConfirmExit)) {
        // Cancel only clears the flag. The lambda needs no keys because the MutableState object
        // stays the same across recompositions.
        val onDismissExit = remember { { setShowConfirmExit(showConfirmExit, false) } }
        // Keyed on onDone so a new callback from the caller is picked up.
        val onDoneWrapper: () -> Unit = remember(onDone) { { onDone?.invoke() } }
        confirmBackExit(onCancel = onDismissExit, onValidate = onDoneWrapper)
    }

    // Shown for as long as the current CameraState reports that a configuration is being sent.
    if (cameraState(currentStep).showProgressSending) {
        ConfiguringDialog()
    }

    // External feed window (KMP)
    if (getShowFeedWindow(showFeedWindow)) {
        // Clearing the flag removes OpenComposableInNewWindow from composition on the next
        // recomposition.
        val onCloseFeed = remember { { setShowFeedWindow(showFeedWindow, false) } }
        // The window uses LANDSCAPE options; inside it, the feed's own close action clears the
        // same flag as closing the window does.
        OpenComposableInNewWindow(onCloseFeed, WindowOptions.LANDSCAPE) {
            CameraFeedWindow(showFeedWindow)
        }
    }

    // While the flag is set, UpdateDialog is always composed; once a result exists, the result
    // Dialog is composed before it as well.
    if (getShowUpdateCameraDialog(showUpdateCameraDialog)) {
        if (getUpdateResult(updateResult) != null) {
            // true gives the done title and done content; false gives the failed title with the
            // progress content text. Confirming clears both the flag and the result, so
            // UpdateDialog closes too.
            Dialog(
                title = if (getUpdateResult(updateResult) == true) stringResource(Res.string.install_done) else stringResource(
                    Res.string.install_failed
                ),
                content = if (getUpdateResult(updateResult) == true) stringResource(Res.string.install_done_content)
                else stringResource(Res.string.update_progress_content),
                confirmText = stringResource(Res.string.ok),
                onConfirm = remember { { input: String? -> dismissUpdateCameraDialog(showUpdateCameraDialog, updateResult, input) } })
        }
        // Progress comes from CameraState, not from any state kept in this composable.
        val updateProgress = cameraState(currentStep).updateProgress
        // The picked firmware goes to updateCameraFirmware. Its callback stores the outcome in
        // updateResult, which makes the result Dialog appear.
        val onFirmware = remember(updateCameraFirmware) { { file: KmpFile -> firmwareSelected(updateCameraFirmware, updateResult, file) } }
        // Clears only the flag; a stored result stays until dismissUpdateCameraDialog runs.
        val onDismissUpdate = remember { { setShowUpdateCameraDialog(showUpdateCameraDialog, false) } }
        UpdateDialog(updateProgress, onFirmware, onDismissUpdate)
    }

    val needUpdate = cameraState(currentStep).needUpdate
    // The overscan and feed routes set an empty title, so those screens are drawn without a top
    // bar.
    val hideTopBar = getTitle(title).isEmpty()
    // A null action hides the matching scaffold button
    val onTemplatePicker: (() -> Unit)? = if (workingMode != WorkingMode.TEMPLATE) remember(scope, scaffoldState) { { triggerTemplatePicker(scope, scaffoldBottomSheetType, scaffoldState) } } else null
    // Share needs TEMPLATE mode, a non-system template and a templateId that is not the empty
    // string; a null templateId also passes that last test.
    val onShareButton: (() -> Unit)? = if (workingMode == WorkingMode.TEMPLATE && !isSystemTemplate && templateId != "") onShare else null
    // Null on the global settings screen, which removes the button there.
    val onSettings: (() -> Unit)? = if (getHideSettings(hideSettings)) null else remember(navigator) { { navigator.navigate(Route.ConnectCameraGlobalSettings.path) } }
    // Top-bar back follows the same rule as handleBack: the exit dialog at the root, one pop
    // anywhere else.
    val onBack: () -> Unit = remember(navigator) { { handleBack(navigator, isRoot, showConfirmExit) } }
    ConnectScaffold(onGoBack = onBack, title = getTitle(title), hasUpdate = needUpdate, onActions = onSettings, onModelsChooserTriggered = onTemplatePicker, onShare = onShareButton, hideTopBar = hideTopBar) {
        // A null workingMode becomes CONFIGURATION and a null templateName an empty string for
        // everything below.
        CameraScreenSheet(scaffoldBottomSheetType, scaffoldState, onDone, scope, sendFeedback, useTemplateForTheCurrentConnectedCamera, navigator, currentStep, workingMode ?: WorkingMode.CONFIGURATION, templateName.orEmpty(), setName, isCompanyShared, isSystemTemplate, updateCompanyShared, deleteArea, addArea, saveConfiguration, updateGlobalSettings, resetCamera, updateAlarmSettings, updateCamera, updateOverscan, updateArea, showUpdateCameraDialog, showFeedWindow)
    }
}

/* -------------------------------------------------------------------------------------------------
 * Navigation computations
 * -------------------------------------------------------------------------------------------------
 */

@Composable
private fun zoomAreaContent(
    currentStep: State<CameraState>,
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Zoom areas screen, built from the current camera, areas and global settings.
    ZoomAreaActions(
        cameraState(currentStep).camera,
        cameraState(currentStep).areas,
        cameraState(currentStep).globalSettings
    )
}

/**
 * Global settings destination. Saves go straight to updateGlobalSettings, and a picked image
 * becomes a settings copy through firstFilePicked. A reset calls resetCamera and then onDone,
 * which ends the flow. onNext reaches onNextActions through nextStepAfterFiles.
 */
@Composable
private fun globalSettingsContent(
    updateGlobalSettings: ((CameraSettingsApp) -> Unit)?,
    currentStep: State<CameraState>,
    workingMode: WorkingMode,
    saveConfiguration: ((() -> Unit) -> Unit)?,
    coroutineScope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    onDone: (() -> Unit)?,
    navigator: NavHostController,
    resetCamera: (() -> Unit)?,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // The launcher is remembered across recompositions; it accepts only image MIME types and a
    // single file, and passes the result to firstFilePicked together with the current step.
    val pickerLauncher = rememberFilePickerLauncher(
        type = FilePickerFileType.Custom(listOf("image/*")),
        selectionMode = FilePickerSelectionMode.Single,
        onResult = { files ->
            firstFilePicked(updateGlobalSettings, currentStep, files)
        }
    )

    CameraGlobalSettings(
        workingMode = workingMode,
        cameraSettingsApp = cameraState(currentStep).globalSettings,
        hasUpdate = cameraState(currentStep).needUpdate,
        onNext = { nextStepAfterFiles(saveConfiguration, navigator, coroutineScope, onDone, currentStep, scaffoldBottomSheetType, scaffoldState, showUpdateCameraDialog, showFeedWindow, it) },
        onRequestReset = {
            resetCamera?.invoke()
            onDone?.invoke()
        },
        onSave = { globalSettingsChanged(updateGlobalSettings, it) },
        // Opened once the click has been handled: opened inside it, the picker's modal dialog
        // crashes the click's own coroutines.
        onPickImage = { runOnMainThread { pickerLauncher.launch() } }
    )
}

/**
 * Alarms destination: a zoom request opens the alarms zoom route for the chosen mode, and saves
 * pass the edited Camera to updateAlarmSettings.
 */
@Composable
private fun alarmSettingsContent(
    navigator: NavHostController,
    updateAlarmSettings: ((Camera) -> Unit)?,
    currentStep: State<CameraState>,
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    AlarmsSettings(
        camera = cameraState(currentStep).camera,
        areas = cameraState(currentStep).areas,
        onZoom = { modeSelected(navigator, it) },
        onSave = { alarmSettingsChanged(updateAlarmSettings, it) }
    )

}

/**
 * Gives the mode argument of the alarms zoom route an empty-string default.
 */
private val modeArgumentDefaultValue: NavArgumentBuilder.() -> Unit = {
    defaultValue = ""
}

@Composable
private fun zoomAlarmContent(
    currentStep: State<CameraState>,
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // The mode is read from the back stack entry's query string and turned into a SelectedMode by
    // fromValue.
    val mode = SelectedMode.fromValue(backStackEntry.queryString["mode"])
    ZoomAlarmInputOutputActions(
        cameraState(currentStep).camera,
        cameraState(currentStep).areas,
        mode
    )
}

/**
 * Camera settings destination; its zoom action opens the areas list, and saves pass the edited
 * Camera to updateCamera.
 */
@Composable
private fun cameraSettingsContent(
    navigator: NavHostController,
    updateCamera: ((Camera) -> Unit)?,
    currentStep: State<CameraState>,
    contentScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    CameraSettings(
        cameraState(currentStep).camera,
        cameraState(currentStep).globalSettings,
        cameraState(currentStep).areas,
        zoomArea = { navigator.navigate(Route.ConnectCameraAreas.path) },
        onSave = { cameraChanged(updateCamera, it) },
    )
}

/**
 * Reading step.value inside a composable is a snapshot read, so the caller recomposes whenever the
 * flow emits a new CameraState.
 */
private fun cameraState(step: State<CameraState>): CameraState = step.value

// Registers every screen of the camera configuration flow in the navigation graph.
@ExperimentalMaterial3Api
private fun NavGraphBuilder.cameraNavGraph(
    workingMode: WorkingMode,
    templateName: String,
    setName: ((String) -> Unit)?,
    isCompanyShared: Boolean,
    isSystemTemplate: Boolean,
    updateCompanyShared: ((Boolean) -> Unit)?,
    deleteArea: ((Area) -> Unit)?,
    addArea: ((closeLabel: String, farLabel: String, onDone: (Area) -> Unit) -> Unit)?,
    navigator: NavHostController,
    saveConfiguration: ((onDone: () -> Unit) -> Unit)?,
    currentStep: State<CameraState>,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    onDone: (() -> Unit)?,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    updateGlobalSettings: ((CameraSettingsApp) -> Unit)?,
    resetCamera: (() -> Unit)?,
    updateAlarmSettings: ((Camera) -> Unit)?,
    updateCamera: ((Camera) -> Unit)?,
    updateOverscan: ((top: Int, bottom: Int, left: Int, right: Int) -> Unit)?,
    updateArea: ((Area) -> Unit)?
) {
    // Start destination of the NavHost (see CameraScreenContent); setIsRoot compares routes
    // against this path.
    composable(Route.ConnectCamera.path) {
        // animatedScope is the destination's AnimatedContentScope, while scope is the coroutine scope
        // shared by the whole flow; the two are not interchangeable.
        cameraMainContent(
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
            animatedScope = this,
            backStackEntry = it
        )
    }

    composable(Route.ConnectCameraAreas.path) {
        // Areas list, reached through NextStep.AREAS, the camera settings zoom action and the area
        // settings next step.
        zoomAreaContent(currentStep = currentStep, contentScope = this, backStackEntry = it)
    }

    // Opened from the top-bar settings action.
    composable(Route.ConnectCameraGlobalSettings.path) {
        globalSettingsContent(
            updateGlobalSettings = updateGlobalSettings,
            currentStep = currentStep,
            workingMode = workingMode,
            saveConfiguration = saveConfiguration,
            coroutineScope = scope,
            scaffoldState = scaffoldState,
            onDone = onDone,
            navigator = navigator,
            resetCamera = resetCamera,
            scaffoldBottomSheetType = scaffoldBottomSheetType,
            showUpdateCameraDialog = showUpdateCameraDialog,
            showFeedWindow = showFeedWindow,
            contentScope = this,
            backStackEntry = it
        )
    }

    // Reached through NextStep.ALARM_SETTINGS.
    composable(Route.ConnectCameraAlarms.path) {
        alarmSettingsContent(
            navigator = navigator,
            updateAlarmSettings = updateAlarmSettings,
            currentStep = currentStep,
            contentScope = this,
            backStackEntry = it
        )
    }

    // The mode argument is declared here so this destination can be reached with it;
    // modeArgumentDefaultValue configures it.
    composable(
        route = Route.ConnectCameraAlarmsZoom.path,
        arguments = listOf(navArgument("mode") {
            modeArgumentDefaultValue()
        })
    ) {
        zoomAlarmContent(currentStep = currentStep, contentScope = this, backStackEntry = it)
    }

    // Reached through NextStep.CAMERA_SETTINGS.
    composable(Route.ConnectCameraSettings.path) {
        cameraSettingsContent(
            navigator = navigator,
            updateCamera = updateCamera,
            currentStep = currentStep,
            contentScope = this,
            backStackEntry = it
        )
    }

    // Reached through NextStep.ALARM_SETTINGS_OVERSCAN; the empty title for this route hides the
    // top bar.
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

    // The route is built with goToAreaSettings, which puts the area id in place of {areaId}; the
    // argument defaults to an empty string.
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

    // Full-screen feed, used when the platform cannot open a separate window; shouldRotate is true
    // here and false in CameraFeedWindow.
    composable(Route.ConnectCameraFeed.path) {
        feedRoute(
            navigator = navigator, scope = this, entry = it
        )
    }
}

/**
 * Reads the overscan values and the sendingOverscan flag from the current state on each
 * recomposition. The four sides are passed on in top, bottom, left, right order, and goBack pops
 * this entry.
 */
@Composable
private fun AnimatedContentScope.overscanRoute(
    workingMode: WorkingMode,
    navigator: NavHostController,
    updateOverscan: ((Int, Int, Int, Int) -> Unit)?,
    currentStep: State<CameraState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    val overscan = cameraState(currentStep).camera.overscan
    val sendingOverscan = cameraState(currentStep).sendingOverscan
    OverscanCameraScreen(
        workingMode = workingMode,
        overscanValues = overscan,
        sendingOverscan = sendingOverscan,
        goBack = { navigator.popBackStack() },
        sendOverscan = { top, bottom, left, right ->
            overscanChanged(updateOverscan, top, bottom, left, right)
        }
    )
}

/**
 * Default for the areaId argument of the area settings route.
 */
private fun NavArgumentBuilder.areaIdArgument() {
    defaultValue = ""
}

/**
 * Area settings destination. Switching area calls areaIdSelected. Deleting calls deleteArea and
 * then pops back, because the shown area no longer exists. onNext always opens the areas list,
 * whatever step it is given.
 */
@Composable
private fun AnimatedContentScope.areaSettingsRoute(
    updateArea: ((Area) -> Unit)?,
    navigator: NavHostController,
    deleteArea: ((Area) -> Unit)?,
    currentStep: State<CameraState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // A missing areaId query parameter becomes an empty string rather than null, so AreaSettings
    // always receives a non-null selectedAreaId.
    val areaIdQueryString = entry.queryString["areaId"].orEmpty()

    val camera = cameraState(currentStep).camera
    val globalSettings = cameraState(currentStep).globalSettings
    val areas = cameraState(currentStep).areas

    AreaSettings(camera = camera,
        selectedAreaId = areaIdQueryString,
        cameraSettingsApp = globalSettings,
        areas = areas,
        onSave = { area -> areaUpdated(updateArea, area) },
        onAreaChange = { areaId -> areaIdSelected(navigator, areaId) },
        onDeleteArea = { area -> areaRemoved(deleteArea, navigator, area) },
        onNext = { nextStep -> areasNextStep(navigator, nextStep) })
}

@Composable
private fun AnimatedContentScope.feedRoute(
    navigator: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // onClose pops this entry and returns to the screen that opened the feed.
    CameraFeedRoute(
        shouldRotate = true, onClose = { navigator.popBackStack() })
}

// Dimmed overlay shown while the bottom sheet is expanded; tapping it closes the sheet.
@Composable
private fun AnimatedVisibilityScope.CameraScreenScrim(
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
) {
    // Keyed on scope and scaffoldState, so the click lambda is rebuilt only when either of them
    // changes.
    val onScrimClick = remember(scope, scaffoldState) {
        {
            // collapseScaffoldSheet suspends until the sheet animation ends, so it runs in the
            // caller's scope instead of the click callback.
            scope.launch {
                collapseScaffoldSheet(scaffoldState)
            }
            // Makes the lambda return Unit instead of the Job from launch, so it matches the () ->
            // Unit click callback.
            Unit
        }
    }
    // Covers the whole content with 50% black; clicks on it show no ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .noRippleClickable(onScrimClick),
    )
}

/**
 * scaffoldBottomSheetType picks the sheet body. In FEEDBACK mode the first callback only calls
 * onDone, and the second sends the feedback and then calls onDone. In any other mode the template
 * picker applies the chosen state and hides the sheet.
 */
@Composable
private fun ColumnScope.CameraScreenBottomSheet(
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    onDone: (() -> Unit)?,
    scope: CoroutineScope,
    sendFeedback: KSuspendFunction1<Feedback, Unit>?,
    useTemplateForTheCurrentConnectedCamera: ((CameraState) -> Unit)?,
    scaffoldState: BottomSheetScaffoldState,
) {
    if (scaffoldBottomSheetType.value == CameraBottomSheetType.FEEDBACK) {
        val onSubmit: () -> Unit = remember(onDone) { { onDone?.invoke() } }
        val onSendFeedback = remember(scope, sendFeedback, onDone) {
            { feedback: Feedback -> feedbackSubmitted(scope, sendFeedback, onDone, feedback) }
        }
        FeedBackComponent(onSubmit,onSendFeedback)
    } else {
        val onSelectTemplate = remember(useTemplateForTheCurrentConnectedCamera, scope, scaffoldState) {
            { state: CameraState ->
                templateSelected(useTemplateForTheCurrentConnectedCamera, scope, scaffoldState, state)
            }
        }
        TemplatePickerBottomSheet(onSelectTemplate = onSelectTemplate)
    }
}

/**
 * Body under the scaffold: the NavHost inside the scaffold padding, with the scrim after it.
 * Because the scrim is drawn later, it covers the content while the sheet is expanded.
 */
@Composable
private fun CameraScreenContent(
    navigator: NavHostController,
    currentStep: State<CameraState>,
    workingMode: WorkingMode,
    templateName: String,
    setName: ((String) -> Unit)?,
    isCompanyShared: Boolean,
    isSystemTemplate: Boolean,
    updateCompanyShared: ((Boolean) -> Unit)?,
    deleteArea: ((Area) -> Unit)?,
    addArea: ((String, String, (Area) -> Unit) -> Unit)?,
    saveConfiguration: ((() -> Unit) -> Unit)?,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    onDone: (() -> Unit)?,
    updateGlobalSettings: ((CameraSettingsApp) -> Unit)?,
    resetCamera: (() -> Unit)?,
    updateAlarmSettings: ((Camera) -> Unit)?,
    updateCamera: ((Camera) -> Unit)?,
    updateOverscan: ((Int, Int, Int, Int) -> Unit)?,
    updateArea: ((Area) -> Unit)?,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    paddingValues: PaddingValues,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart,
    ) {
        // The builder lambda is keyed on every plain value and callback that cameraNavGraph
        // captures, so a new callback or flag yields a new builder. The three MutableState holders
        // are not keys: the lambda keeps the same state objects and reads their current values
        // when it uses them.
        val graphBuilder = remember(
            currentStep,
            workingMode,
            templateName,
            setName,
            isCompanyShared,
            isSystemTemplate,
            updateCompanyShared,
            deleteArea,
            addArea,
            navigator,
            saveConfiguration,
            scope,
            scaffoldState,
            onDone,
            updateGlobalSettings,
            resetCamera,
            updateAlarmSettings,
            updateCamera,
            updateOverscan,
            updateArea,
        ) {
            { builder: NavGraphBuilder ->
                builder.cameraNavGraph(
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
                    updateGlobalSettings = updateGlobalSettings,
                    resetCamera = resetCamera,
                    updateAlarmSettings = updateAlarmSettings,
                    updateCamera = updateCamera,
                    updateOverscan = updateOverscan,
                    updateArea = updateArea,
                )
            }
        }
        // Starts at the main camera screen, which is the only route where isRoot becomes true.
        NavHost(
            navController = navigator,
            startDestination = Route.ConnectCamera.path,
            builder = graphBuilder,
        )
    }
    // Visible only while the sheet's currentValue is Expanded, fading in and out.
    AnimatedVisibility(
        visible = scaffoldState.bottomSheetState.currentValue == SheetValue.Expanded,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        CameraScreenScrim(scope, scaffoldState)
    }
}

private fun getIsRoot(isRoot: MutableState<Boolean>): Boolean = isRoot.value

fun confirmBackExitValidate(onValidate: () -> Unit, text: String) {
    onValidate()
}

/**
 * Clears the flag and resets the result to null, which closes both the result Dialog and
 * UpdateDialog.
 */
fun dismissUpdateCameraDialog(
    showUpdateCameraDialog: MutableState<Boolean>,
    updateResult: MutableState<Boolean?>,
    text: String?
) {
    showUpdateCameraDialog.value = false
    updateResult.value = null
}

fun reportUpdateResult(updateResult: MutableState<Boolean?>, value: Boolean) {
    updateResult.value = value
}

/**
 * With a null updateCameraFirmware nothing happens and updateResult stays null, so no result
 * dialog appears.
 */
fun firmwareSelected(
    updateCameraFirmware: ((KmpFile, (Boolean) -> Unit) -> Unit)?,
    updateResult: MutableState<Boolean?>,
    file: KmpFile
) {
    updateCameraFirmware?.invoke(file) { result ->
        reportUpdateResult(updateResult, result)
    }
}

/**
 * Runs after a save completes (see DONE in onNextActions). If the global settings require feedback
 * at the end, the feedback sheet opens and onDone is left to the sheet's callbacks. Otherwise
 * onDone is called right away.
 */
fun nextActionsAfterStep(
    scope: CoroutineScope,
    onDone: (() -> Unit)?,
    currentStep: State<CameraState>,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState
) {
    when {
        currentStep.value.globalSettings.requiredFeedbackAtEnd -> scope.launch {
            nextFeedbackSheet(
                scaffoldBottomSheetType,
                scaffoldState
            )
        }

        else -> onDone?.invoke()
    }
}

/**
 * Launched in scope because sendFeedback suspends. onDone runs only after sendFeedback returns,
 * and it still runs when sendFeedback is null.
 */
fun feedbackSubmitted(
    scope: CoroutineScope,
    sendFeedback: KSuspendFunction1<Feedback, Unit>?,
    onDone: (() -> Unit)?,
    feedback: Feedback
) {
    scope.launch {
        sendFeedbackAndFinish(
            sendFeedback,
            feedback,
            onDone = onDone
        )
    }
}

/**
 * Applies the template first, then hides the sheet in a coroutine because hide() suspends.
 */
fun templateSelected(
    useTemplateForTheCurrentConnectedCamera: ((CameraState) -> Unit)?,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    state: CameraState
) {
    useTemplateForTheCurrentConnectedCamera?.invoke(state)
    scope.launch { collapseScaffoldSheet(scaffoldState) }
}

// Shows the feedback form in the bottom sheet.
private suspend fun nextFeedbackSheet(
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState
) {
    // The type is set before expand, so the sheet opens with the feedback form rather than its
    // previous content.
    scaffoldBottomSheetType.value = CameraBottomSheetType.FEEDBACK
    scaffoldState.bottomSheetState.expand()
}

private suspend fun sendFeedbackAndFinish(
    sendFeedback: KSuspendFunction1<Feedback, Unit>?,
    feedback: Feedback,
    onDone: (() -> Unit)?
) {
    sendFeedback?.invoke(feedback)
    onDone?.invoke()
}

private suspend fun collapseScaffoldSheet(scaffoldState: BottomSheetScaffoldState) {
    scaffoldState.bottomSheetState.hide()
}

fun nameChanged(setName: ((String) -> Unit)?, text: String) {
    setName?.invoke(text)
}

fun areaDeleted(deleteArea: ((Area) -> Unit)?, area: Area) {
    deleteArea?.invoke(area)
}

/**
 * Opens the settings of the given area; for an id of "7", goToAreaSettings puts "7" in place of
 * {areaId}.
 */
fun areaOpened(navigator: NavHostController, area: Area) {
    navigator.navigate(goToAreaSettings(area.id))
}

/**
 * Only the first picked file is used; an empty list returns without calling updateGlobalSettings.
 */
fun firstFilePicked(
    updateGlobalSettings: ((CameraSettingsApp) -> Unit)?,
    currentStep: State<CameraState>,
    files: List<KmpFile>
) {
    val file = files.firstOrNull() ?: return
    // The new settings are built from the latest CameraState at result time, not from a value
    // captured when the picker was launched.
    updateGlobalSettings?.invoke(
        currentStep.value.globalSettings.let { settings ->
            // The picked file goes into disclaimerImage; the others keep their current values.
            settings.copy(disclaimerImage = file.file.path)
        }
    )
}

/**
 * Forwards to onNextActions unchanged; the global settings screen uses it for its next step.
 */
fun nextStepAfterFiles(
    saveConfiguration: ((() -> Unit) -> Unit)?,
    navigator: NavHostController,
    scope: CoroutineScope,
    onDone: (() -> Unit)?,
    currentStep: State<CameraState>,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    nextStep: NextStep
) {
    onNextActions(
        saveConfiguration,
        navigator,
        scope,
        onDone,
        currentStep,
        scaffoldBottomSheetType,
        scaffoldState,
        showUpdateCameraDialog,
        showFeedWindow,
        nextStep
    )
}

fun globalSettingsChanged(
    updateGlobalSettings: ((CameraSettingsApp) -> Unit)?,
    cameraSettingsApp: CameraSettingsApp
) {
    updateGlobalSettings?.invoke(cameraSettingsApp)
}

fun modeSelected(navigator: NavHostController, mode: SelectedMode) {
    // Fills {mode} with the text of the mode's value; a value of 2 gives the zoom route with "2"
    // in place of {mode}.
    navigator.navigate(
        Route.ConnectCameraAlarmsZoom.path.replace(
            "{mode}",
            mode.value.toString()
        )
    )
}

fun alarmSettingsChanged(updateAlarmSettings: ((Camera) -> Unit)?, camera: Camera) {
    updateAlarmSettings?.invoke(camera)
}

fun cameraChanged(updateCamera: ((Camera) -> Unit)?, camera: Camera) {
    updateCamera?.invoke(camera)
}

fun overscanChanged(
    updateOverscan: ((Int, Int, Int, Int) -> Unit)?,
    top: Int,
    bottom: Int,
    left: Int,
    right: Int
) {
    updateOverscan?.invoke(top, bottom, left, right)
}

fun areaUpdated(updateArea: ((Area) -> Unit)?, area: Area) {
    updateArea?.invoke(area)
}

fun areaIdSelected(navigator: NavHostController, areaId: String) {
    // Builds the route for the newly chosen area and hands it to replaceBy together with the area
    // settings route pattern.
    navigator.replaceBy(goToAreaSettings(areaId), Route.ConnectCameraAreaSettings.path)
}

fun areaRemoved(
    deleteArea: ((Area) -> Unit)?,
    navigator: NavHostController,
    area: Area
) {
    // Deletes first, then pops the area settings screen that showed the deleted area.
    deleteArea?.invoke(area)
    navigator.popBackStack()
}

fun areasNextStep(navigator: NavHostController, nextStep: NextStep) {
    // nextStep is not consulted; this always opens the areas list.
    navigator.navigate(Route.ConnectCameraAreas.path)
}

/**
 * Main camera screen. The far and close labels are resolved here, during composition, because
 * addArea's click lambda cannot call the composable stringResource. addArea gets the close label
 * first, then the far label; once the new area exists, the screen navigates to its settings. Next
 * steps go to onNextActions.
 */
@Composable
private fun cameraMainContent(
    workingMode: WorkingMode,
    templateName: String,
    setName: ((String) -> Unit)?,
    isCompanyShared: Boolean,
    isSystemTemplate: Boolean,
    updateCompanyShared: ((Boolean) -> Unit)?,
    deleteArea: ((Area) -> Unit)?,
    addArea: ((String, String, (Area) -> Unit) -> Unit)?,
    navigator: NavHostController,
    saveConfiguration: ((() -> Unit) -> Unit)?,
    currentStep: State<CameraState>,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    onDone: (() -> Unit)?,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val farLabel = stringResource(Res.string.area_far)
    val closeLabel = stringResource(Res.string.area_close)
    // setName, deleteArea and addArea are wrapped, so the screen always gets a non-null lambda.
    // updateCompanyShared is passed on as it is, null included.
    CameraMainActions(
        workingMode,
        templateName,
        setName = { setName?.invoke(it) },
        isCompanyShared,
        isSystemTemplate,
        onCompanySharedChange = updateCompanyShared,
        currentStep.value.camera,
        currentStep.value.globalSettings,
        currentStep.value.checkedSteps,
        currentStep.value.areas,
        deleteArea = { area -> deleteArea?.invoke(area) },
        addArea = {
            addArea?.invoke(
                closeLabel,
                farLabel,
                { area -> navigator.navigate(goToAreaSettings(area.id)) }
            )
        }
    ) { nextStep ->
        onNextActions(
            saveConfiguration,
            navigator,
            scope,
            onDone,
            currentStep,
            scaffoldBottomSheetType,
            scaffoldState,
            showUpdateCameraDialog,
            showFeedWindow,
            nextStep
        )
    }
}

/**
 * Small accessors for the MutableState holders; reads made through them during composition still
 * subscribe to the state, as direct reads would.
 */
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

/**
 * Content of the separate feed window: shouldRotate is false here, and closing the feed clears
 * showFeedWindow.
 */
@Composable
private fun CameraFeedWindow(showFeedWindow: MutableState<Boolean>) {
    CameraFeedRoute(false, onClose = { setShowFeedWindow(showFeedWindow, false) })
}

/**
 * Dispatches each NextStep coming from the screens to a navigation, a dialog flag, the feed window
 * or the save-and-finish path.
 */
private fun onNextActions(
    saveConfiguration: ((() -> Unit) -> Unit)?,
    navigator: NavHostController,
    scope: CoroutineScope,
    onDone: (() -> Unit)?,
    currentStep: State<CameraState>,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    action: NextStep,
) {
    when (action) {
        // DONE saves first. The completion runs on the main thread because it writes Compose state
        // and launches on scope. With a null saveConfiguration, DONE does nothing.
        NextStep.DONE -> saveConfiguration?.invoke {
            runOnMainThread {
                nextActionsAfterStep(
                    scope,
                    onDone,
                    currentStep,
                    scaffoldBottomSheetType,
                    scaffoldState
                )
            }
        }

        NextStep.AREAS -> navigator.navigate(Route.ConnectCameraAreas.path)
        // Opens UpdateDialog; the outcome arrives later through firmwareSelected.
        NextStep.CAMERA_FIRMWARE_UPDATE -> setShowUpdateCameraDialog(showUpdateCameraDialog, true)
        // The step's own value is used as the area id in the area settings route.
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

/**
 * The type is set before expand inside the same coroutine, so the sheet opens already showing the
 * template picker.
 */
private fun triggerTemplatePicker(
    scope: CoroutineScope,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState,
) {
    scope.launch {
        scaffoldBottomSheetType.value = CameraBottomSheetType.PICK_TEMPLATE_TO_LOAD_IN_CAMERA
        scaffoldState.bottomSheetState.expand()
    }
}

/**
 * Wraps the body in the shared BottomSheet. Swiping is off while the feedback form is shown, so
 * the sheet can be left only through the form's own actions. The scaffold's padding is handed to
 * CameraScreenContent as its last argument.
 */
@Composable
private fun CameraScreenSheet(
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    scaffoldState: BottomSheetScaffoldState,
    onDone: (() -> Unit)?,
    scope: CoroutineScope,
    sendFeedback: KSuspendFunction1<Feedback, Unit>?,
    useTemplateForTheCurrentConnectedCamera: ((CameraState) -> Unit)?,
    navigator: NavHostController,
    currentStep: State<CameraState>,
    workingMode: WorkingMode,
    templateName: String,
    setName: ((String) -> Unit)?,
    isCompanyShared: Boolean,
    isSystemTemplate: Boolean,
    updateCompanyShared: ((Boolean) -> Unit)?,
    deleteArea: ((Area) -> Unit)?,
    addArea: ((String, String, (Area) -> Unit) -> Unit)?,
    saveConfiguration: ((() -> Unit) -> Unit)?,
    updateGlobalSettings: ((CameraSettingsApp) -> Unit)?,
    resetCamera: (() -> Unit)?,
    updateAlarmSettings: ((Camera) -> Unit)?,
    updateCamera: ((Camera) -> Unit)?,
    updateOverscan: ((Int, Int, Int, Int) -> Unit)?,
    updateArea: ((Area) -> Unit)?,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
) {
    BottomSheet(
        scaffoldState = scaffoldState,
        sheetContent = {
            CameraScreenBottomSheet(
                scaffoldBottomSheetType,
                onDone,
                scope,
                sendFeedback,
                useTemplateForTheCurrentConnectedCamera,
                scaffoldState
            )
        },
        sheetSwipeEnabled = scaffoldBottomSheetType.value != CameraBottomSheetType.FEEDBACK,
        content = {
            CameraScreenContent(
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
                scaffoldState,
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
