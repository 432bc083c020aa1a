package ui.connect.camera

import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.mohamedrejeb.calf.io.KmpFile
import garsarel.composeapp.generated.resources.Res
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
import data.models.camera.Area
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import navigation.Route
import org.jetbrains.compose.resources.stringResource
import ui.components.Dialog
import ui.connect.CameraState
import ui.connect.camera.components.ConfiguringDialog
import ui.connect.camera.components.UpdateDialog
import ui.connect.components.ConnectScaffold
import unnamed.OpenComposableInNewWindow
import unnamed.WindowOptions
import utils.getCurrentDestinationFlow
import kotlin.reflect.KSuspendFunction1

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
    sendFeedback: KSuspendFunction1<CameraState.Feedback, Unit>? = null,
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
    // Each CameraScreen owns its own back stack; leaving composition discards it.
    val navigator = rememberNavController()
    val currentStep = currentState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Bottom sheet
    val scaffoldBottomSheetType = remember { mutableStateOf(CameraBottomSheetType.FEEDBACK) }
    // skipHiddenState must be false here, since a sheet state that skips Hidden rejects Hidden as
    // its initial value.
    val scaffoldState = rememberBottomSheetScaffoldState(
        rememberStandardBottomSheetState(
            SheetValue.Hidden, skipHiddenState = false
        )
    )

    // Navigation
    val isRoot = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val hideSettings = remember { mutableStateOf(false) }

    // Dialogs
    val showUpdateCameraDialog = remember { mutableStateOf(false) }
    val updateResult = remember { mutableStateOf<Boolean?>(null) }
    val showConfirmExit = remember { mutableStateOf(false) }
    val showFeedWindow = remember { mutableStateOf(false) }

    // Starts as null until the nav graph reports a destination; until then the route block is
    // skipped and the title stays empty.
    val currentRoute = getCurrentDestinationFlow(navigator)
        .collectAsStateWithLifecycle(null).value?.route


    currentRoute?.let {
        val isRootValue = (it == Route.ConnectCamera.path)
        writeIsRoot(isRoot, isRootValue)

        // Reversed prefix test: true when the current route equals the global-settings path or is
        // a prefix of it, so the settings button is hidden on that screen.
        val hideSettingsValue = Route.ConnectCameraGlobalSettings.path.startsWith(it)
        writeHideSettings(hideSettings, hideSettingsValue)

        val backStackRoutesRaw = navigator.currentBackStack.value
            .map { b -> b.destination.route }
        Napier.d("Current route: $it, isRoot: ${readIsRoot(isRoot)}, hideSettings: ${readHideSettings(hideSettings)}, backStack: $backStackRoutesRaw", tag = "CameraScreen")

        // First matching branch wins, so the order of these checks decides the title when several
        // paths share a prefix.
        writeTitle(title, when {
            it == Route.ConnectCamera.path -> stringResource(Res.string.path_connect_camera_main)

            // Forward prefix test, so routes that extend this path with extra segments still get
            // the area-settings title.
            it.startsWith(Route.ConnectCameraAreaSettings.path) -> stringResource(Res.string.path_connect_camera_area_settings)

            Route.ConnectCameraSettings.path.startsWith(it) -> stringResource(Res.string.path_connect_camera_settings)

            Route.ConnectCameraAlarms.path.startsWith(it) -> stringResource(Res.string.path_connect_camera_alarms)

            it.startsWith(Route.ConnectCameraAlarmsZoom.path) -> stringResource(Res.string.path_connect_camera_alarms_zoom)

            Route.ConnectCameraAreas.path.startsWith(it) -> stringResource(Res.string.path_connect_camera_areas)

            Route.ConnectCameraGlobalSettings.path.startsWith(it) -> stringResource(Res.string.path_connect_global_settings)

            // Overscan and feed get an empty title, which turns on the connect-camera control
            // through the isEmpty check below.
            Route.ConnectCameraOverscan.path.startsWith(it) -> ""
            Route.ConnectCameraFeed.path.startsWith(it) -> ""
            else -> stringResource(Res.string.path_connect_camera_main)
        })
    }

    // Back handler
    val onBackExit = remember(navigator) { { handleBack(navigator, isRoot, showConfirmExit) } }
    // Disabled, so this handler never catches system back; the scaffold's back button below is
    // what runs handleBack.
    BackHandler(enabled = false, onBack = onBackExit)

    if (readShowConfirmExit(showConfirmExit)) {
        // Remembered so the dismiss lambda keeps its identity across recompositions.
        val onDismissExit = remember { { writeShowConfirmExit(showConfirmExit, false) } }
        // Keyed on onDone so a new callback from the caller replaces the wrapper; a null onDone
        // makes confirming do nothing.
        val onDoneWrapper: () -> Unit = remember(onDone) { { onDone?.invoke() } }
        confirmBackExit(onDismiss = onDismissExit, onDone = onDoneWrapper)
    }

    // Driven by the collected state flow, so the dialog shows and hides as the sending flag
    // changes.
    if (readStep(currentStep).showProgressSending) {
        ConfiguringDialog()
    }

    // External feed window (KMP)
    if (readShowFeedWindow(showFeedWindow)) {
        val onCloseFeed = remember { { writeShowFeedWindow(showFeedWindow, false) } }
        // Closing the window clears the flag, which removes this block on the next recomposition.
        OpenComposableInNewWindow(onCloseFeed, WindowOptions.LANDSCAPE) {
            feedWindowContent(showFeedWindow)
        }
    }

    if (readShowUpdateCameraDialog(showUpdateCameraDialog)) {
        // Null means no install result yet, so only the update dialog shows; once set, the result
        // dialog is drawn with it.
        if (readUpdateResult(updateResult) != null) {
            Dialog(
                title = if (readUpdateResult(updateResult) == true) stringResource(Res.string.install_done) else stringResource(
                    Res.string.install_failed
                ),
                text = if (readUpdateResult(updateResult) == true) stringResource(Res.string.install_done_content)
                else stringResource(Res.string.update_progress_content),
                okText = stringResource(Res.string.ok),
                onYes = remember { { input: String -> updateResultInput(showUpdateCameraDialog, updateResult, input) } })
        }
        val updateProgress = readStep(currentStep).updateProgress
        val onFirmware = remember(updateCameraFirmware) { { file: KmpFile -> firmwareSelected(updateCameraFirmware, updateResult, file) } }
        val onDismissUpdate = remember { { writeShowUpdateCameraDialog(showUpdateCameraDialog, false) } }
        UpdateDialog(updateProgress, onFirmware, onDismissUpdate)
    }

    val s1 = readTitle(title)
    val needUpdate = readStep(currentStep).needUpdate
    // True whenever the title is empty: before the first route arrives and on the overscan and
    // feed routes.
    val z1 = readTitle(title).isEmpty()
    // A null action hides the matching scaffold button
    val onTemplatePicker: (() -> Unit)? = if (workingMode != WorkingMode.TEMPLATE) remember(scope, scaffoldState) { { triggerTemplatePicker(scope, scaffoldBottomSheetType, scaffoldState) } } else null
    // Share appears only in template mode for a non-system template whose id is not the empty
    // string; a null id still passes this check.
    val onShareButton: (() -> Unit)? = if (workingMode == WorkingMode.TEMPLATE && !isSystemTemplate && templateId != "") onShare else null
    // Null removes the settings button, which happens while the global-settings route is shown.
    val onSettings: (() -> Unit)? = if (readHideSettings(hideSettings)) null else remember(navigator) { { navigator.navigate(Route.ConnectCameraGlobalSettings.path) } }
    val onBack = remember(navigator) { { handleBack(navigator, isRoot, showConfirmExit) } }
    ConnectScaffold(onBack = onBack, title = s1, needUpdate = needUpdate, onSettings = onSettings, onTemplatePicker = onTemplatePicker, onShare = onShareButton, showConnectCamera = z1) {
        scaffoldContent(scaffoldBottomSheetType, scaffoldState, onDone, scope, sendFeedback, useTemplateForTheCurrentConnectedCamera, navigator, currentStep, workingMode, templateName, setName, isCompanyShared, isSystemTemplate, updateCompanyShared, deleteArea, addArea, saveConfiguration, updateGlobalSettings, resetCamera, updateAlarmSettings, updateCamera, updateOverscan, updateArea, showUpdateCameraDialog, showFeedWindow)
    }
}
